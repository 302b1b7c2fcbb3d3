/*
 * Turns one chosen Rich Presence slot into its line of text, read from the current DiscordData
 * snapshot and the feature config. Each constant overrides display, and a null result means the
 * slot shows nothing. AUTO_STATUS picks slayer or Rift text itself, and otherwise delegates to the
 * entry stored in config.autoMode. Constant names must stay unchanged, because the SkyblockAddons
 * import and the translation keys both match on name().
 */
package dev.altevo.skyme.features.misc.discord;

import dev.isxander.yacl3.api.NameableEnum;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One slot of the Discord Rich Presence: shown in the state line, the details line, or - when
 * {@link #AUTO_STATUS} is chosen - picked automatically from the current SkyBlock activity.
 */
public enum DiscordStatus implements NameableEnum {
    NONE {
        @Override
        @Nullable String display(DiscordData data, DiscordConfig config, String custom) {
            return null;
        }
    },
    LOCATION {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            String location = data.location;
            // The prefix symbol differs between the Rift and every other location.
            String hashtag = data.onRift ? "\u0444 " : "\u23E3 ";
            // Only the "dynamic" and "garden" modes get special text, and all other modes fall
            // through to the prefixed location.
            return switch (data.mode) {
                case "dynamic" -> {
                    if (data.guest) {
                        yield "Visiting " + location.trim();
                    }
                    yield "\u23E3 Private Island";
                }
                case "garden" -> {
                    if (data.guest) {
                        yield "Visiting The Garden";
                    }
                    String display = hashtag + location;
                    String plotName = data.plotName;
                    // A plot name is appended only when it is non-empty, so with a plot name of
                    // "Plot 3" the result is the prefix plus the location plus " - Plot 3".
                    if (!plotName.isEmpty()) {
                        display += " - " + plotName;
                    }
                    yield display;
                }
                default -> hashtag + location;
            };
        }
    },
    PURSE {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            double purse = data.purse;
            // Only a value of exactly 1 takes the singular, so 1.5 still reads "Coins"; the bits
            // and motes entries use the same rule.
            return DiscordData.formatNumber(purse) + " Coin" + (purse == 1 ? "" : "s");
        }
    },
    BITS {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            double bits = data.bits;
            return DiscordData.formatNumber(bits) + " Bit" + (bits == 1 ? "" : "s");
        }
    },
    MOTES {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            double motes = data.motes;
            return DiscordData.formatNumber(motes) + " Mote" + (motes == 1 ? "" : "s");
        }
    },
    STATS {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            String hp = DiscordData.formatNumber(data.health);
            String def = DiscordData.formatNumber(data.defence);
            String mana = DiscordData.formatNumber(data.mana);
            // The three values always appear in the order health, defence, mana.
            return "%s❤ %s❈ %s✎".formatted(hp, def, mana);
        }
    },
    ITEM {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            String heldItemName = data.heldItemName;
            if (heldItemName != null) {
                return "Holding %s".formatted(heldItemName);
            }
            return "Empty-handed";
        }
    },
    TIME {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            DiscordData.SkyblockDate date = data.currentDate;
            // An unknown date gives an empty string here, not null as NONE returns.
            return date != null ? date.toString() : "";
        }
    },
    PROFILE {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            String profileName = data.profileName;
            return "Profile: %s".formatted(profileName == null ? "None" : profileName);
        }
    },
    CUSTOM {
        @Override
        String display(DiscordData data, DiscordConfig config, String custom) {
            String c = custom == null ? "" : custom;
            // A null custom text is treated as empty, and longer text is cut to its first 100
            // characters, so a 150-character text keeps only characters 0 to 99.
            return c.substring(0, Math.min(c.length(), 100));
        }
    },
    AUTO_STATUS {
        @Override
        @Nullable String display(DiscordData data, DiscordConfig config, String custom) {
            DiscordData.SlayerQuest slayerQuest = data.slayerQuest;
            // The slayer check runs first, so an active slayer boss wins over the Rift's motes
            // line.
            if (data.isOnSlayerLocation(slayerQuest)) {
                return (data.slayerBossAlive ? "Fighting a " : "Hunting a ")
                        + slayerQuest.scoreboardName + " " + data.slayerQuestLevel + " boss.";
            }
            if (data.onRift) {
                return MOTES.display(data, config, custom);
            }
            // Prevents unbounded recursion when the auto mode points back at this entry.
            if (config.autoMode == AUTO_STATUS) {
                // This writes to the shared config object, so the stored auto mode itself becomes
                // NONE.
                config.autoMode = NONE;
            }
            // A null auto mode is treated as NONE.
            return (config.autoMode != null ? config.autoMode : NONE).display(data, config, custom);
        }
    };

    /** The text for this slot, or {@code null} for none. */
    abstract @Nullable String display(DiscordData data, DiscordConfig config, String custom);

    @Override
    public Component getDisplayName() {
        // For example, AUTO_STATUS gives the key "skyme.misc.discord.status.auto_status";
        // Locale.ENGLISH keeps the lowercasing the same whatever the default locale is.
        return Component.translatable("skyme.misc.discord.status." + name().toLowerCase(Locale.ENGLISH));
    }
}
