/*
 * Holds one user's name, IP address and alive and bot flags; a new instance starts alive, not a
 * bot and with no IP, and the bot flag can only be set, never cleared.
 */
package ants.core.rmi;

public class UserInfo {
    private String userName;
    private String IP;
    private boolean alive;
    private boolean isBot = false;

    public UserInfo(String name) {
        this.userName = name;
        this.alive = true;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserIP() {
        return this.IP;
    }

    public void setUserIP(String IP) {
        this.IP = IP;
    }

    public void setBot() {
        this.isBot = true;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public boolean isBot() {
        return this.isBot;
    }

    public void setAlive(boolean b) {
        this.alive = b;
    }
}
