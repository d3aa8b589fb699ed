/*
 * Holds one mutable whitelist entry: the nick as last seen, lastSeen and passExpires as epoch
 * milliseconds where 0 means "never logged in" and "permanent", and a guarded flag that exempts
 * the entry from sweeping.
 */
package com.zalrifen.timewhitelist.data;

public class PlayerData {
    private String nick;
    private long lastSeen;
    private boolean guarded;
    private long passExpires;

    public PlayerData(String nick, long lastSeen, boolean guarded, long passExpires) {
        this.nick = nick;
        this.lastSeen = lastSeen;
        this.guarded = guarded;
        this.passExpires = passExpires;
    }

    public String getNick() { return nick; }
    public long getLastSeen() { return lastSeen; }
    public boolean isGuarded() { return guarded; }
    public long getPassExpires() { return passExpires; }

    public void setNick(String nick) { this.nick = nick; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
    public void setGuarded(boolean guarded) { this.guarded = guarded; }
    public void setPassExpires(long passExpires) { this.passExpires = passExpires; }

    public boolean isPassExpired() {
        // A deadline of 0 or below never expires; the strict comparison keeps the pass valid at
        // its exact deadline millisecond.
        return passExpires > 0 && System.currentTimeMillis() > passExpires;
    }
}
