/*
 * Holds one pet's info as plain mutable fields, several of them nullable, with value equality over
 * all fourteen fields. equals and hashCode cover the same fields, so any two instances that
 * compare equal also hash alike.
 */
package dev.altevo.skyme.features.misc.pet;

import com.google.gson.JsonObject;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class PetInfoData {
    public @Nullable String type;
    public boolean active;
    public double exp;
    public @Nullable String tier;
    public boolean hideInfo;
    public @Nullable String heldItem;
    public int candyUsed;
    public @Nullable String skin;
    public @Nullable String uuid;
    public @Nullable String uniqueId;
    public boolean hideRightClick;
    public boolean noMove;
    public boolean petSoulbound;
    public @Nullable JsonObject extraData;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PetInfoData petInfoData)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how the boxed exp hashes; the nullable fields go through Objects.equals, so two nulls
        // match.
        return active == petInfoData.active && Double.compare(exp, petInfoData.exp) == 0 && hideInfo == petInfoData.hideInfo && candyUsed == petInfoData.candyUsed && hideRightClick == petInfoData.hideRightClick && noMove == petInfoData.noMove && petSoulbound == petInfoData.petSoulbound && Objects.equals(type, petInfoData.type) && Objects.equals(tier, petInfoData.tier) && Objects.equals(heldItem, petInfoData.heldItem) && Objects.equals(skin, petInfoData.skin) && Objects.equals(uuid, petInfoData.uuid) && Objects.equals(uniqueId, petInfoData.uniqueId) && Objects.equals(extraData, petInfoData.extraData);
    }

    @Override
    public int hashCode() {
        // The fields are public and mutable, so changing one after the object is put in a
        // hash-based set or map changes its hash, and the entry can no longer be found there.
        return Objects.hash(type, active, exp, tier, hideInfo, heldItem, candyUsed, skin, uuid, uniqueId, hideRightClick, noMove, petSoulbound, extraData);
    }
}
