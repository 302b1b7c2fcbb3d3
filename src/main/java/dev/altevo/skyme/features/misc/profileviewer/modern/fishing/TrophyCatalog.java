/*
 * Supplies the trophy fish and frog ids, display metadata and tier icons for a trophy room view.
 * Fish ids come from the repo's trophy fish constants file when it is present and non-empty, and
 * from the built-in fish rows otherwise; frog ids come only from the built-in frog rows.
 * Definitions and icons are built lazily and cached in two maps that checkGeneration empties
 * whenever the item-stack generation moves, so callers simply ask again after a repo reload. The
 * skull-hash map is filled once by the static initializer, and parseLastCaught turns a stored
 * last-catch string into an id and a tier index usable with the tier arrays.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * All trophy-fish knowledge the trophy room needs, in one place: the metadata lists (display
 * names, colors, hints), the per-tier skull-hash fallbacks, and the runtime icon / definition
 * resolution through {@link NeuItemStacks}.
 *
 * <p>Icons come from the NEU repo: an item is used whenever it resolves and it either has no item
 * model or its item model is known to the model manager. Otherwise the icon falls back to the
 * per-tier skull, then to a vanilla item. Fish missing from the built-in lists take their name from
 * the repo item (or the title-cased id) and their hint from the repo lore. The skull-hash table is
 * a fallback only.
 */
final class TrophyCatalog {

    /**
     * A tier number is an index into this array, and TIER_NAMES, TIER_FORMATS and TIER_COLORS
     * share the same indexes, so 0 is Bronze and 3 is Diamond everywhere; adding a tier means
     * growing all four arrays and the upper bound of the clamp in icon.
     */
    static final String[] TIERS = {"BRONZE", "SILVER", "GOLD", "DIAMOND"};
    static final String[] TIER_NAMES = { "Bronze", "Silver", "Gold", "Diamond" };
    static final ChatFormatting[] TIER_FORMATS = {
            ChatFormatting.GOLD, ChatFormatting.GRAY, ChatFormatting.YELLOW, ChatFormatting.AQUA
    };
    /**
     * ARGB values with a fully opaque 0xFF alpha byte, one per tier in TIERS order.
     */
    static final int[] TIER_COLORS = { 0xFFFF8200, 0xFFC0C0C0, 0xFFFFD100, 0xFF1FD8F1 };

    /**
     * The hint list is always an immutable copy made in build; key() only lower-cases the
     * upper-case id, so "LAVA_HORSE" becomes "lava_horse".
     */
    record Def(String id, String name, ChatFormatting color, List<Component> hint, boolean frog) {
        String key() { return id.toLowerCase(Locale.ROOT); }
    }

    // --- catalog rows: id, name, color code, hint (lines split by '|') -------------------
    private static final String[][] FISH = {
            {"SULPHUR_SKITTER", "Sulphur Skitter", "f", "Caught near Sulphur blocks."},
            {"OBFUSCATED_FISH_1", "Obfuscated 1", "f", "Caught with Corrupted Bait."},
            {"STEAMING_HOT_FLOUNDER", "Steaming-Hot Flounder", "f", "Found in Volcano Geysers."},
            {"GUSHER", "Gusher", "f", "Caught after a volcano eruption."},
            {"BLOBFISH", "Blobfish", "f", "Caught everywhere."},
            {"OBFUSCATED_FISH_2", "Obfuscated 2", "a", "Caught with Obfuscated 1 Bait."},
            {"SLUGFISH", "Slugfish", "a", "Bobber must be active for 20 seconds."},
            {"FLYFISH", "Flyfish", "a", "Caught from 8 blocks above.|Found in Blazing Volcano."},
            {"OBFUSCATED_FISH_3", "Obfuscated 3", "9", "Caught with Obfuscated 2 Bait."},
            {"LAVA_HORSE", "Lavahorse", "9", "Caught everywhere."},
            {"MANA_RAY", "Mana Ray", "9", "Lured by having a high amount of mana|(at least 1,200)."},
            {"VOLCANIC_STONEFISH", "Volcanic Stonefish", "9", "Found in Blazing Volcano."},
            {"VANILLE", "Vanille", "9", "Only caught with Starter Lava Rod|with no enchantments."},
            {"SKELETON_FISH", "Skeleton Fish", "5", "Found in Burning Desert."},
            {"MOLDFIN", "Moldfin", "5", "Found in Mystic Marsh."},
            {"SOUL_FISH", "Soul Fish", "5", "Found in Stronghold."},
            {"KARATE_FISH", "Karate Fish", "5", "Found in Dojo."},
            {"GOLDEN_FISH", "Golden Fish", "6", "Found swimming around in the lava."},
    };
    /**
     * Same four columns as FISH: the color column is a single formatting code read with charAt(0),
     * and the hint column is split on '|' into separate gray lines. These rows are the only source
     * of frogIds, because frogs have no repo override.
     */
    private static final String[][] FROGS = {
            {"COMMON_FROG", "Common Frog", "f", "Caught everywhere."},
            {"LEAP_FROG", "Leap Frog", "a", "Caught while midair."},
            {"WETLANDS_FROG", "Wetlands Frog", "a", "Caught during rain."},
            {"REALITY_HOPPER", "Reality Hopper", "a", "Caught in Wormholes on the Lotus Atoll."},
            {"EXPLODING_FROG", "Exploding Frog", "a", "Obtained by combining Lily Pads|until they explode."},
            {"BLESSED_FROG", "Blessed Frog", "9", "Caught with an active Frogcoin blessing."},
            {"SEA_FROG", "Sea Frog", "9", "Caught while underwater."},
            {"BULLFROG", "Bullfrog", "9", "Caught while wearing a Red Sweater."},
            {"TREE_FROG", "Tree Frog", "5", "Caught while standing on leaves."},
            {"CAVE_FROG", "Cave Frog", "5", "Found in the Lotus Eater's Cave."},
            {"HIGHLANDS_FROG", "Highlands Frog", "5", "Found in the Lotus Highlands."},
            {"PUDDLE_JUMPER", "Puddle Jumper", "6", "Caught when flying around the Lotus Atoll."},
    };

    // --- skull-hash fallback: one "ITEMID_TIER hash" entry per line -------------------
    private static final String SKULLS = "BLESSED_FROG_BRONZE 2bd95018df810fc6104a5c7d6dd8099f0d29d279a5a8aab26b6d81615a95c4d4\nBLESSED_FROG_DIAMOND 5bbded7de846427dd309c69335b2dd8a6fdc064e0e8e1112c8d475b08a9a7609\nBLESSED_FROG_GOLD 5840b6a9afce9ef5148e1677d49bb5b9be860ba2f091d31cb1494717a40379c8\nBLESSED_FROG_SILVER a9cc8c453a4a9c2a569070bd99360f1b0f14e13e14176e9ca6be6b75b1dbc65f\nBLOBFISH_BRONZE 3e77a61f2a25f19bb047be985b965f069d857502881bea3f9682d00bfd5cc3e7\nBLOBFISH_DIAMOND d9339dfceaa5d99a5571ec4743b004d827b229eaf00eb703ced03a86029f3ad\nBLOBFISH_GOLD 2e93d72c19e7b917f233dc291b749391f2d870ef30cafc5f17281023ae17c2b9\nBLOBFISH_SILVER 40e6628e5c358e080d3180c7424b70371e67e5724020b68a64d60ab41fe70bae\nBULLFROG_BRONZE b29a940edf7bb4e4153740cfaebf766e5c5c57a78a923c9746a2567c093a8c68\nBULLFROG_DIAMOND 2e301494fe76362e74a0d7db6a25bad0e3db6b72ce60aa13d02f4a862e98ec29\nBULLFROG_GOLD 72f154957df27d03bf00068739af0cb1cbb46193991e2350a138071f9000a777\nBULLFROG_SILVER 7ea81420db64e1be2a4ea248a4b3820cd2903ff575b0f8ac10e1b5a6dd3cb32b\nCAVE_FROG_BRONZE 873ce95dd0e8e2cee560814d04cb78f790a5d84d51380181521315c0f4250002\nCAVE_FROG_DIAMOND 7e9cda93cbd53576a48d5f3ecf67896a024d9bd28af80bdd3dceefd1941c13dc\nCAVE_FROG_GOLD d025d54c7ac3838d82232466dd86dd082cee4ebff22d2c107a1a535b745bca3c\nCAVE_FROG_SILVER 4e8f6ae08867294514d1429be5e10d2aaa954cf5694adc19a134190522bfec3e\nCOMMON_FROG_BRONZE c65bf166edbd17ccc4d78d01cdfd12a13b081ac99f1d3a902ef9d74d03cdb25f\nCOMMON_FROG_DIAMOND b47c31c6b73d1437bdfafd52a2b5ced525fd5be60cda2264a1bd77e5a61a414d\nCOMMON_FROG_GOLD 5fa6f0e8f7f4d19ac3b123b500a3914d27165fd217d8e6d5f5e563215eb5c798\nCOMMON_FROG_SILVER fda657d40e29287cc1bc2d5d4541748db9928ae7e858e0d8055169d600b4471c\nEXPLODING_FROG_BRONZE 701990a8c337029e12fd5b124c87326d5ed0a75b517fcb21e74f1acf39e28f3\nEXPLODING_FROG_DIAMOND 7bc0d53846dee68f1673afebfbac6de0a70fb25d4400f73e79cae089ac7aa809\nEXPLODING_FROG_GOLD d5e89af215ef13567f1bddcf73b1a797e4b1c0589cd40b0f7c3b936a943d508a\nEXPLODING_FROG_SILVER 46c8119ad32f9dd75931a4c557c8507e94c01672996cab1ad920c463b7bfdddc\nFLYFISH_BRONZE 5140c42fc3a1ba2fe77c45b975fa87e8f54a1b1833bc76e6339b4c262304011d\nFLYFISH_DIAMOND 1516c233797626ce5e0132166062ae1cb435c561c00a6fa11b37e2295f8c7c5b\nFLYFISH_GOLD 6051fc3ea4b8459df839e67c157e9d1a753be0603cbf18d3c1352ebf61b58581\nFLYFISH_SILVER adc59df19336fa7a84e4637519d7f843c38e7673ffcc3f39edeed950e28d8b57\nGOLDEN_FISH_BRONZE fcfa31d81eae819936834e6664430daf8affbff30b48a1daa7ca1b4c20e3fe7d\nGOLDEN_FISH_DIAMOND f46cb8cbb60cda60092b3051648dd2db7eec49ae87f3f524c6182797b4109a12\nGOLDEN_FISH_GOLD 38175538210af6a4d1a443e08ee321abad837c6c927c7803ab361d29e3f8e509\nGOLDEN_FISH_SILVER 98ac13a462e9e9ffc3569c6beb44e4b28be5a15e7628c8957c5cddfaff26c285\nGUSHER_BRONZE afb8c51bfcd996840010bcce2a3575ae26352e00446d3ec313fcbf1f88108512\nGUSHER_DIAMOND 577322d86e61df34b2dcbb3fa7f4d03d0e3be56bddac6bdf2e7de61e21f718eb\nGUSHER_GOLD d550a51e76f32aaa556b98d817db6ae71aadb2af7d76c34b903dad5ee2f90439\nGUSHER_SILVER e5c2828e950c1fd7f73a6b7879d8b562ecff894b6cb22afb9c2660627b3b8dfe\nHIGHLANDS_FROG_BRONZE d165e1535491db01633dd1cd3e3bb2535ba60d2d56b692bce87eedfdf341e4bf\nHIGHLANDS_FROG_DIAMOND 88ef860768dcbedc609b7633cae58d5c434cace2d0bf94a64c3874ce8b154f1f\nHIGHLANDS_FROG_GOLD 6d8cbfd7f97d4676bacc7800bfb63e1cfb2d6fad7fc39ec52674bd6ce81de2b1\nHIGHLANDS_FROG_SILVER 363977140d32d02723bb62512ad8375c4b5b3299b71f395c166c72f5b164d01\nKARATE_FISH_BRONZE 901ef47164aba899674cac1e04dda29895ba670807a162e888681c6428e42a83\nKARATE_FISH_DIAMOND fa57e62e393f80cd4bb23109c7c869b1f66621ceccae4b7601afb3269120294d\nKARATE_FISH_GOLD ac28a1f0f3908274e5860e1ac1b122b7323327aeb376e8378a036c9fa8bf35c5\nKARATE_FISH_SILVER e56227d0e98b7541b2922e9cd9113155d13028978d4c3f68775199ea27299fd4\nLAVA_HORSE_BRONZE 1176ea86635c4e849469ed694b3c0c3f7ec7677ed0682bee5ef6d59ea669677f\nLAVA_HORSE_DIAMOND 67e685788792dc90e7d19c2932f3dc1dbe396e6cac068260997ea0b64ffd2bf8\nLAVA_HORSE_GOLD a4d8850536ca5d3b735691be439c7f8619ebc14ad0aef78055fd86a37dd2adf1\nLAVA_HORSE_SILVER 124ab405566c448c7484132f99a7bb79bdf547ae50713c0dd866a2375156b2c7\nLEAP_FROG_BRONZE 1c0721bd9542b11237c2ba28f2dd2c67053ba7be9921076c025b3b618a1fe431\nLEAP_FROG_DIAMOND afc46dbeeb3777faf2c4fa1f911de9b21ab2cfd8fb9cdb6f27644aa61c275e72\nLEAP_FROG_GOLD d640b1db411745705be1a9ee7918ad18100ba86d66967ccd3047387f19d59b7f\nLEAP_FROG_SILVER 2b6325e24c32acb0b238726a1d39d36941489e7582d03e8715544620a8c2c10f\nMANA_RAY_BRONZE ff357b0f4e13cc2013bf4a02a3d3351ab0d7856e73f9f0cf8b6f13e78d95b215\nMANA_RAY_DIAMOND 6d6dacd67f0562980e597a8ba508b3e321002f4d358c85dd9a4a39bacaea63f8\nMANA_RAY_GOLD c515e96329992b2969c427a17ae68173ad0f8b86f9e3a0e3f9460385581edfe3\nMANA_RAY_SILVER dfd706157c2a3e2c8c3674cbc37f7a1206b87b7a6453d11e7408492c01c35634\nMOLDFIN_BRONZE 54f33dc405ba447b35926b48d90600302aeebb140ad330d885886cb1029a8af\nMOLDFIN_DIAMOND 9c99ddc1d711f482305d8f1ffcadd4b444fad1b0b07c5be2b73b1f08ee6cbe5e\nMOLDFIN_GOLD 5113e386937a8ed25fe40fdbe6b88712ae73411f6a0ae927420ffcb9d778226b\nMOLDFIN_SILVER 6a52dd3040aca257bf361c15cc4a0114f850b2a91867ee49d26cebca5203aab4\nOBFUSCATED_FISH_1_BRONZE e1f4d91e1bf8d3c4258fe0f28ec2fa40670e25ba06ac4b5cb1abf52a83731a9c\nOBFUSCATED_FISH_1_DIAMOND caa0b4b4f443257e83176df4ffd550de7ee89867e506b9c1ca53f33611327929\nOBFUSCATED_FISH_1_GOLD 8a2a44913ee1d5babc172f374351ea7ad1516ca256d16a4ef72d8a092b519cd1\nOBFUSCATED_FISH_1_SILVER 479b52391ff0cd3c83db1c1c218a02ab13a2c6a4aaa1cf126c7912bd377e8fbf\nOBFUSCATED_FISH_2_BRONZE 8321e19aa4b3163c8990b066b1cd0895c3c97a799057327507db0ffc80d90575\nOBFUSCATED_FISH_2_DIAMOND 4055f82614fc812b611950e3ad2e6921a60f1a275565a7dea2c0fc22a65827f0\nOBFUSCATED_FISH_2_GOLD 4631953a0351988029b90e838181e4e563d782e470ea33b8c612756f730625c2\nOBFUSCATED_FISH_2_SILVER cb12de47e0b48ab8f7d8f500fdc5d7869b7f2192f823620088582a56afcf68fb\nOBFUSCATED_FISH_3_BRONZE df478663687d16f79b9c32546a7c3ec2736e87ce69779991e52deaf622abd8c2\nOBFUSCATED_FISH_3_DIAMOND a9231056a65f5818ea5dd4e0b8b95f7271114b8353597817aba45efa14531f47\nOBFUSCATED_FISH_3_GOLD d62d98cec8d3f928e658b11f184fc9e35534a0a8598f1f8e0a13c48f96ced775\nOBFUSCATED_FISH_3_SILVER 3c800c71b925587213382eeaaa426ed63112503e278ff9f5b3d39dbdb95d31d0\nREALITY_HOPPER_BRONZE e9a46556b2873efed32b19a982d3024801e52799a7201c00c5888fcc3c1a1dab\nREALITY_HOPPER_DIAMOND bed8f3d3725495295543141f642ee4fc784b7ba171ccafe895d1c1b3f630e685\nREALITY_HOPPER_GOLD abc828ea5ad33720cfbe468b4a89d6868d7d74910040fe419c1f6747d7df16b4\nREALITY_HOPPER_SILVER 8224b74197f63283cd86c5011f1fe93fe37df22565c76e0b85f6ebecdd4bb16f\nSEA_FROG_BRONZE 98e6ed853e952c095eb0c79ee9e6614ae273f709ec60915dc95d0ca4603ac7\nSEA_FROG_DIAMOND e7be5975484dd589cc50b82dfe585f91c189ef10502cf7485cbf29aadb6bf7db\nSEA_FROG_GOLD 8d946c1b33ea73196ff8d24db49f118fda15dce128da18ae6c3e0ead9f2666c2\nSEA_FROG_SILVER c6f755bba620b1aa9894fa8dcb210b73fc740795d1caf3f3ee8e4ce79d793f93\nSKELETON_FISH_BRONZE 923e0a25048b60a2cc092f72943159ec170063bb235aa79690ef34ab181d691\nSKELETON_FISH_DIAMOND ed01389874c7be1165d5df633daf27d936bfaf553143cfcbaa50c93c4746f9f3\nSKELETON_FISH_GOLD 639dd2fe302e2ac4d9e8d31876489258b04e58a8e8754714669145a89a82d2e0\nSKELETON_FISH_SILVER a39846ad1c8fd3420febff458401bacd91d1f4fd444940f7f7cb9e2a490ca4dd\nSLUGFISH_BRONZE c1de9e49ecc8d6209c783bfd1684a89e624a4e483a86023c6df57f77d5b75890\nSLUGFISH_DIAMOND a5d717aa5c9063181283811d265bfd0ffdc7eda09a0984cee59578b4a5efd4a1\nSLUGFISH_GOLD 289d72f3750a5cd244cbf09af9478453b6575df591d720b6ec23d84a165c65f2\nSLUGFISH_SILVER d82efd885e6e2a964efb857de724b2ef043f1dcbbe618f10ec3742c6f2cecab\nSOUL_FISH_BRONZE 7fe554d346c20c161aa85cfdc1b89779c9f64e726a5bb28ace8078e6594052d7\nSOUL_FISH_DIAMOND b63912df6540359774fb5cb4546a2eea1736f3fc7cf2848421697c1be8a5361\nSOUL_FISH_GOLD 3c9548a25e68332e6dde60816d811242fa40da58a5e24a5233e0079d9c57f779\nSOUL_FISH_SILVER d086c5700ec707d703cfb45ab8afee5269a59eedda516a2c68f3e2aef7fa6a94\nSTEAMING_HOT_FLOUNDER_BRONZE 8b88f88f3053c434660eeb4c7b2344bc21ab52596cea5a66d0f9db8c0e050209\nSTEAMING_HOT_FLOUNDER_DIAMOND c6602a15cf491f76584179221ed1da25fe6918f9100b864b39ea6493734809d1\nSTEAMING_HOT_FLOUNDER_GOLD 305cb6623837195113c04409658f9e8872a05e2321b79dfd1ce48eda6f749b90\nSTEAMING_HOT_FLOUNDER_SILVER 6887f3db9e1f28f08fed4fdc8be40dbeef7a04f026d5e30041ecd49a78558efb\nSULPHUR_SKITTER_BRONZE 4fbf7111609f2ec23d9b3f285e1755b62193bd7c3d770576e2b18c48afeb0e29\nSULPHUR_SKITTER_DIAMOND 4c6eac56808a85b59d48aff59a262922a57cfa766f6c56f69c7d91fea230fa\nSULPHUR_SKITTER_GOLD a79c52c2bb808d2e46e8e4e4db506f9406e9dfa20aee419ad90eacfb0216c169\nSULPHUR_SKITTER_SILVER ba6e3560712f7213a428518deb66c0638269d17e90d8f31d4ade2a0acb91fd80\nTREE_FROG_BRONZE 84afbddab1faf1ecdd12cde203e40da7650f0ab7d1318da537067c3e07a670d1\nTREE_FROG_DIAMOND fd1b3a79e02b2a42eaf94e4f7d631f4dd23c61048b067859462968ddd2b45c5e\nTREE_FROG_GOLD 1208cca4a64dc54e00054a557cfa5b186be96e16de7b09573e298634a5ca0fd2\nTREE_FROG_SILVER 7782590b1393c39c12f115fd2a64417247665535612af4aad3db6288f10ce78d\nVANILLE_BRONZE 57120222cce38d53ba69fc6540e97bff9abdbe22ba6068d4ee9af52ecc56842f\nVANILLE_DIAMOND bd6519e85f7fd69cb2d7bbd8d77018d907cab7b9ec1309eb933de78df00b63c1\nVANILLE_GOLD 7684b553c9b045a429a775881130c5e6daa547d314f1f0255135f5bd46870e85\nVANILLE_SILVER 7313271354dc2e5b1a720c6668f03ca7106ee439f874907f2a54083f0cb57721\nVOLCANIC_STONEFISH_BRONZE 38f89cbaa61ecc99a8321d53f070cef8414efc3eac47bf6fe143056fed9ee8\nVOLCANIC_STONEFISH_DIAMOND 48bec97138419aff0af6fb445cd5f8d68e30698facf46ae956cbda2331fb2284\nVOLCANIC_STONEFISH_GOLD 491156fede270a2fe49acf80d5956a0a9f312e37a0be669c3da54732a4c169c2\nVOLCANIC_STONEFISH_SILVER f868b5727d27ace0beca1ca19c783b5375a88ce3d3956a0c589b4ba167e6c18f\nWETLANDS_FROG_BRONZE 5568e7b9766dfc3063cbf806cf9ad92cf03f2549e2d358c821790b0c8c029825\nWETLANDS_FROG_DIAMOND 2d3c42c65b2d816dcde11e992a77741899d07924526f1071499353102453c05\nWETLANDS_FROG_GOLD 9f1e217b6c56fb365d74c9a681d256354f4e698b6b321a5b473cb4cce306587f\nWETLANDS_FROG_SILVER 97caa4f3a6a85c07a06457a7fcb6e725058d9e0d547f6bb932daa2da55a3c3cc\n";

    // --- trophy ids: read from the repo's trophy fish constants, the built-in list otherwise --
    // Re-read whenever the repo generation changes.
    private static volatile @Nullable List<String> repoFish;
    /**
     * Starts at -1 so the first fishIds call differs from the repo generation and loads, unless
     * that generation is itself -1.
     */
    private static volatile int repoFishGeneration = -1;

    /**
     * Returns the cached repo list (immutable) when it holds at least one id; otherwise it builds
     * a fresh mutable list from the FISH rows, in declaration order, on every call.
     */
    static List<String> fishIds() {
        int generation = NeuRepoManager.generation();
        // The generation is recorded even when the repo is not loaded or the read fails, so the
        // file is not retried until the repo generation changes again.
        if (generation != repoFishGeneration) {
            repoFishGeneration = generation;
            repoFish = NeuRepoManager.isLoaded() ? readRepoFish() : null;
        }

        List<String> repo = repoFish;
        // An empty repo list is treated like a missing one, so a constants file with no usable
        // keys still yields the built-in ids.
        if (repo != null && !repo.isEmpty()) {
            return repo;
        }

        List<String> builtIn = new ArrayList<>();
        for (String[] row : FISH) {
            builtIn.add(row[0]);
        }
        return builtIn;
    }

    /**
     * No caching or repo lookup: every call copies the first column of FROGS into a new list.
     */
    static List<String> frogIds() {
        List<String> ids = new ArrayList<>();
        for (String[] row : FROGS) {
            ids.add(row[0]);
        }
        return ids;
    }

    /**
     * Each non-blank top-level key of the JSON object becomes an upper-cased id, so a key
     * "lava_horse" yields "LAVA_HORSE"; Gson keeps insertion order, so ids follow the file's
     * order.
     */
    private static @Nullable List<String> readRepoFish() {
        try {
            // A null file means the repo has no such entry, which sends fishIds back to the
            // built-in list.
            var file = NeuRepoManager.file("constants/trophyfish.json");
            if (file == null) {
                return null;
            }

            try (var reader = Files.newBufferedReader(file.getFsPath(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws when the top level is not an object; that exception, like
                // any read or parse failure, lands in the catch and returns null.
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> ids = new ArrayList<>();
                for (String key : json.keySet()) {
                    if (!key.isBlank()) {
                        ids.add(key.toUpperCase(Locale.ROOT));
                    }
                }

                // Immutable copy, so the list shared through repoFish cannot be altered by a
                // caller.
                return List.copyOf(ids);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    // --- metadata (catalog-derived; names/colors/hints fall back to the repo) ------

    private static final Map<String, Def> DEFS = new HashMap<>();

    /**
     * The cache key is the id alone, so the frog flag passed on the first call for an id is the
     * one kept until checkGeneration clears DEFS.
     */
    static Def def(String id, boolean frog) {
        checkGeneration();
        return DEFS.computeIfAbsent(id, key -> build(id, frog));
    }

    /**
     * Scans the curated rows of the list chosen by the frog flag for an exact id match; if the id
     * appears more than once, the last matching row wins because the loop does not stop early.
     */
    private static Def build(String id, boolean frog) {
        String[] curated = null;
        for (String[] row : frog ? FROGS : FISH) {
            if (row[0].equals(id)) {
                curated = row;
            }
        }

        // The Bronze tier item stands in for the whole fish, e.g. "GUSHER" looks up
        // "GUSHER_BRONZE"; it is fetched even for curated ids because its lore is preferred for
        // the hint.
        ItemStack repo = NeuItemStacks.getItemStack(id + "_BRONZE");
        String name;
        ChatFormatting color;
        if (curated != null) {
            name = curated[1];
            // getByCode returns null for an unknown code character; that case is turned into WHITE
            // when the Def is built.
            color = ChatFormatting.getByCode(curated[2].charAt(0));
        } else {
            // Repo display name without its trailing tier word
            String display = repo != null ? repo.getHoverName().getString() : "";
            // Drops the last word of the plain display string, e.g. "Lava Horse Bronze" gives
            // "Lava Horse"; with no repo item the string is empty, lastIndexOf gives -1 and the
            // title-cased id is used, and a space at index 0 also falls through to titleCase.
            int space = display.lastIndexOf(' ');
            name = space > 0 ? display.substring(0, space) : titleCase(id);
            color = ChatFormatting.WHITE;
        }

        // Repo lore wins over the curated text; the curated hint is only a fallback when the repo
        // item is missing or none of its lore paragraphs survive the filters in repoHint.
        var hint = repoHint(repo);
        if (hint.isEmpty() && curated != null) {
            // A pipe in the curated hint starts a new line, so "Caught from 8 blocks above.|Found
            // in Blazing Volcano." becomes two gray components.
            for (String line : curated[3].split("\\|")) {
                hint.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
            }
        }

        return new Def(id, name, color == null ? ChatFormatting.WHITE : color, List.copyOf(hint), frog);
    }

    /** The first lore paragraph of the repo item that isn't bait, turn-in, soulbound or rarity text. */
    private static List<Component> repoHint(@Nullable ItemStack stack) {
        // Returns a new mutable list; build copies it before storing it in a Def.
        List<Component> hint = new ArrayList<>();
        if (stack == null || stack.isEmpty()) {
            return hint;
        }

        var lines = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        List<Component> pending = new ArrayList<>();
        // The loop runs one index past the end and treats that index as a blank line, so the last
        // paragraph is flushed even when the lore does not end with a blank line.
        for (int i = 0; i <= lines.size(); i++) {
            Component line = i < lines.size() ? lines.get(i) : Component.empty();
            // Non-blank lines are collected into the current paragraph; a blank line closes it and
            // triggers the checks below.
            if (!line.getString().isBlank()) {
                pending.add(line);
                continue;
            }

            if (!pending.isEmpty()) {
                String first = pending.getFirst().getString();
                // Only the paragraph's first line is tested. For lore ["Fishing Bait ...", "",
                // "Caught in lava.", "Deep only.", "", "RARE TROPHY"] the first paragraph is
                // dropped, the second is kept as two lines, and the loop stops before the last.
                if (first.startsWith("Fishing Bait") || first.startsWith("Bring this to")
                        || first.contains("Soulbound") || first.endsWith("TROPHY")) {
                    pending.clear();
                } else {
                    hint.addAll(pending);
                    pending.clear();
                    // Stops at the first kept paragraph, so later lore never reaches the hint.
                    break;
                }
            }
        }

        return hint;
    }

    // --- icons: live repo model + skull fallback -----------

    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Shared by ICONS and DEFS; it tracks the item-stack generation, not the repo generation that
     * fishIds follows.
     */
    private static int iconGeneration = -1;
    /**
     * An id in the mod's own namespace used as a probe: whatever the model manager returns for it
     * is taken as its answer for an unknown model.
     */
    private static final Identifier MISSING_MODEL_PROBE = Identifier.fromNamespaceAndPath(
            "skyme",
            "pv_fishing_missing_model_probe");

    /**
     * The tier is clamped to 0..3, so -1 gives a Bronze icon and 7 a Diamond one; the cache key is
     * the tier item id, e.g. "GUSHER" at tier 2 becomes "GUSHER_GOLD".
     */
    static ItemStack icon(String id, int tier, boolean frog) {
        checkGeneration();
        String tierId = id + "_" + TIERS[Math.clamp(tier, 0, 3)];
        return ICONS.computeIfAbsent(tierId, key -> {
            // The repo item is used unless it points at an item model the model manager doesn't
            // know; then the skull table, then the vanilla item.
            ItemStack item = NeuItemStacks.getItemStack(tierId);
            if (item != null && !item.isEmpty()) {
                // A stack without an item model component renders with its item type's default
                // model, so it is accepted without a lookup.
                Identifier model = item.get(DataComponents.ITEM_MODEL);
                if (model == null || modelExists(model)) {
                    return item;
                }
            }

            // The key format matches the first token of each SKULLS line, so the tier item id is
            // used as is.
            String hash = SKULL_HASHES.get(tierId);
            if (hash != null) {
                // The hash becomes a Base64 texture value through skinTexture before the head is
                // built.
                return ProfileViewerUtils.createSkull(skinTexture(hash));
            }

            // Both fallbacks are single shared stacks, so every unresolved fish icon is the same
            // instance.
            return frog ? FROG_FALLBACK : FISH_FALLBACK;
        });
    }

    /**
     * Static initializers run in declaration order during class initialization, so these stacks
     * exist before icon can be called from outside the class.
     */
    private static final ItemStack FISH_FALLBACK = new ItemStack(Items.TROPICAL_FISH);
    private static final ItemStack FROG_FALLBACK = new ItemStack(Items.FROG_SPAWN_EGG);

    /** Any repo item's icon through {@link NeuItemStacks}, same model check. */
    static ItemStack repoItem(String itemId, ItemStack fallback) {
        // Keys are prefixed "item:" so they cannot collide with the tier ids that icon stores in
        // the same map.
        checkGeneration();
        ItemStack cached = ICONS.get("item:" + itemId);
        if (cached != null) {
            return cached;
        }

        ItemStack item = NeuItemStacks.getItemStack(itemId);
        // A missing repo item is not cached, so each call repeats the lookup and returns whatever
        // fallback that call passed.
        if (item == null || item.isEmpty()) {
            return fallback;
        }

        Identifier model = item.get(DataComponents.ITEM_MODEL);
        // A resolved item whose model is unknown caches the caller's fallback; later calls for the
        // same id get that first fallback back, even if they pass a different one, until the
        // generation changes.
        ItemStack result = model == null || modelExists(model) ? item : fallback;
        ICONS.put("item:" + itemId, result);
        return result;
    }

    /**
     * Must run before any read of ICONS or DEFS; Def names and hints also come from repo items,
     * which is why both caches are cleared together.
     */
    private static void checkGeneration() {
        int generation = NeuItemStacks.generation();
        if (generation != iconGeneration) {
            iconGeneration = generation;
            ICONS.clear();
            DEFS.clear();
        }
    }

    /** Whether the model manager knows this item model. */
    private static boolean modelExists(Identifier model) {
        // The two lookups are compared by identity, so a model counts as existing only when the
        // manager hands back a different object than for the probe id.
        try {
            var manager = Minecraft.getInstance().getModelManager();
            // Compared against what the manager returns for an id that has no model.
            return manager.getItemModel(model) != manager.getItemModel(MISSING_MODEL_PROBE);
        } catch (Exception exception) {
            // Any exception counts as a missing model, which sends icon on to the skull table and
            // repoItem to the caller's fallback.
            return false;
        }
    }

    // --- skull hashes: fallback for tiers the repo models can't draw ----------------------

    private static final Map<String, String> SKULL_HASHES = new HashMap<>();

    static {
        // Lines that do not split into exactly two space-separated tokens are ignored, so blank or
        // malformed lines add nothing; split drops the empty string after the final newline.
        for (String line : SKULLS.split("\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 2) {
                SKULL_HASHES.put(parts[0], parts[1]);
            }
        }
    }

    /**
     * Wraps the hash in the player-head texture JSON ({"textures":{"SKIN":{"url":...}}}) and
     * Base64-encodes its UTF-8 bytes, which is the form a skull's texture property carries.
     */
    static String skinTexture(String hash) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/" + hash + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static String titleCase(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Parses {@code FISH_ID} or {@code FISH_ID/TIER}; the tier is -1 when missing or unknown. */
    static Map.@Nullable Entry<String, Integer> parseLastCaught(@Nullable String raw) {
        // A null or blank input returns null instead of an entry, so callers must check for null
        // before reading the id.
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // Only the first two slash-separated parts are read, and the tier match ignores case and
        // surrounding spaces: "gusher/gold" gives ("GUSHER", 2), "GUSHER/platinum" and "GUSHER"
        // both give ("GUSHER", -1).
        String[] parts = raw.split("/");
        int tier = -1;
        if (parts.length > 1) {
            for (int i = 0; i < TIERS.length; i++) {
                if (TIERS[i].equalsIgnoreCase(parts[1].trim())) {
                    tier = i;
                }
            }
        }

        // The id is trimmed and upper-cased to match the catalog and repo ids, which are stored in
        // upper case.
        return Map.entry(parts[0].trim().toUpperCase(Locale.ROOT), tier);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private TrophyCatalog() { }
}
