/*
 * Records when a named emoji pack was unlocked and for how long, both in milliseconds, and checks
 * expiry against the wall clock; Gson maps the fields by their serialized names.
 */
package app.sticker.model;

import com.google.gson.annotations.SerializedName;

public class UnlockedEmojiPack {
    @SerializedName("name")
    private String name;
    @SerializedName("unlockedTime")
    private long unlockedTime;
    @SerializedName("unlockedDuration")
    private long unlockedDuration;

    public UnlockedEmojiPack(String name, long unlockedTime, long unlockedDuration) {
        this.name = name;
        this.unlockedTime = unlockedTime;
        this.unlockedDuration = unlockedDuration;
    }

    public String getName() {
        return name;
    }

    public long getUnlockedDuration() {
        return unlockedDuration;
    }

    public long getUnlockedTime() {
        return unlockedTime;
    }

    /**
     * Goes negative once expired, so callers test its sign or use isUnlocked.
     */
    public long getRemainingTime() {
        long currentTime = System.currentTimeMillis();
        long expiryTime = unlockedTime + unlockedDuration; // Total expiry time in milliseconds
        return expiryTime - currentTime; // Calculate remaining time
    }

    /**
     * Expiry is exclusive: a pack unlocked at t for 3,600,000 ms is locked again at exactly t +
     * 3,600,000, when the remaining time is 0.
     */
    public boolean isUnlocked() {
        long currentTimestamp = System.currentTimeMillis();
        long expirationTimestamp = unlockedTime + unlockedDuration;
        return currentTimestamp < expirationTimestamp; // Check if current time is before the expiration time
    }
}
