package com.zalrifen.timewhitelist.data;

/**
 * Mutable entry. Times are epoch milliseconds, and passExpires 0 means no expiry.
 */
public class PlayerData {
    private String nick;
    private long lastSeen;
    private boolean immortal;
    private long passExpires;

    public PlayerData(String nick, long lastSeen, boolean immortal, long passExpires) {
        this.nick = nick;
        this.lastSeen = lastSeen;
        this.immortal = immortal;
        this.passExpires = passExpires;
    }

    public String getNick() { return nick; }
    public long getLastSeen() { return lastSeen; }
    public boolean isImmortal() { return immortal; }
    public long getPassExpires() { return passExpires; }

    public void setNick(String nick) { this.nick = nick; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
    public void setImmortal(boolean immortal) { this.immortal = immortal; }
    public void setPassExpires(long passExpires) { this.passExpires = passExpires; }

    /**
     * Only a positive deadline expires. A deadline equal to the current millisecond still counts
     * as valid.
     */
    public boolean isPassExpired() {
        return passExpires > 0 && System.currentTimeMillis() > passExpires;
    }
}
