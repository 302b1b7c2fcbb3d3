// Stand-in for the game's client language (game not available here): the texts of lang/<code>.json in the given resources, later codes over earlier ones.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    /**
     * Reads only the default namespace's file for each code and ignores bidirectional here, while
     * the game merges the lang files of every namespace and every pack in the resource stack.
     */
    public static ClientLanguage loadFrom(ResourceManager manager, List<String> codes, boolean bidirectional) {
        Map<String, String> storage = new HashMap<>();
        for (String code : codes) {
            Optional<Resource> resource = manager.getResource(Identifier.withDefaultNamespace("lang/" + code + ".json"));
            if (resource.isEmpty()) continue;
            try (Reader reader = resource.get().openAsReader()) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    storage.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable language file adds no texts.
            }
        }
        return new ClientLanguage(storage);
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
