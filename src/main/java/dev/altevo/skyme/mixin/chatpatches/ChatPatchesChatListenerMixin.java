/*
 * Stores data about the message ChatListener is handling in the shared static
 * ChatUtil.messageData. It is set at the head of both the player-chat and system-message handlers,
 * so it is ready before the message is processed. A player message keeps the sender profile and
 * timestamp only when its chat type's translation key matches PARSEABLE_MESSAGE_KEYS. A system
 * message keeps a profile built from guessChatUUID and the name between angle brackets. Each call
 * overwrites the field, with NIL_MESSAGE_DATA as the fallback, so data from an earlier message is
 * not carried over.
 */
package dev.altevo.skyme.mixin.chatpatches;

import com.mojang.authlib.GameProfile;

import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.util.ChatUtil;

import java.util.Date;
import java.util.UUID;

import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.util.StringDecomposer;
import net.minecraft.util.Util;

import org.apache.commons.lang3.StringUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatListener.class)
public abstract class ChatPatchesChatListenerMixin {

    @Shadow
    protected abstract UUID guessChatUUID(Component message);

    @Inject(method = "handlePlayerChatMessage", at = @At("HEAD"))
    private void skyme$cacheChatData(
            PlayerChatMessage message, GameProfile gameProfile, ChatType.Bound boundChatType, CallbackInfo ci
    ) {
        // reset reuses the one shared Matcher held in ChatUtil instead of making a new one for
        // each message.
        if (ChatUtil.PARSEABLE_MESSAGE_KEYS.reset(boundChatType.chatType().value().chat().translationKey()).matches()) {
            // The vanilla flag is judged on the chat type's decorated form of the message, not on
            // the raw body.
            ChatUtil.messageData = new ChatUtil.MessageData(gameProfile, Date.from(message.timeStamp()), skyme$isVanilla(boundChatType.decorate(message.decoratedContent())));
        } else {
            ChatUtil.messageData = ChatUtil.NIL_MESSAGE_DATA;
        }
    }

    @Inject(method = "handleSystemMessage", at = @At("HEAD"))
    private void skyme$cacheGameData(Component message, boolean overlay, CallbackInfo ci) {
        // substringBetween gives null when no <...> pair exists, so the profile name can be null;
        // for "<Steve> hi" it gives Steve.
        final var name = StringUtils.substringBetween(StringDecomposer.getPlainText(message), "<", ">");
        final var uuid = guessChatUUID(message);
        // A NIL_UUID result counts as no known sender. A system message carries no timestamp, so
        // the current time is used.
        ChatUtil.messageData =
                !Util.NIL_UUID.equals(uuid)
                        ? new ChatUtil.MessageData(new GameProfile(uuid, name), new Date(), skyme$isVanilla(message))
                        : ChatUtil.NIL_MESSAGE_DATA;
    }

    /**
     * True when the message's plain string fully matches CHAT_HEADS_FORMAT. When
     * logMessageStructures is on, it also logs the text and the result.
     */
    @Unique
    private boolean skyme$isVanilla(Component message) {
        final var text = message.getString();
        final var vanilla = ChatUtil.CHAT_HEADS_FORMAT.reset(text).matches();

        if (ChatPatches.config().logMessageStructures) {
            ChatPatches.LOGGER.error("ChatListener received message '{}' -> vanilla = {}", text, vanilla);
        }
        return vanilla;
    }
}
