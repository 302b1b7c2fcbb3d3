// Stand-in for the NEU item-repo parser (library not available here): one pet's stat numbers at one rarity, as constants/petnums.json gives them.
package io.github.moulberry.repo.constants;

import com.google.gson.JsonObject;

public record PetNumbers(JsonObject json) {
}
