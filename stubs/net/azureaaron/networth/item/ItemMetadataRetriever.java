// Stand-in for the networth library (library not available here): extra item facts the caller decodes for the calculator.
package net.azureaaron.networth.item;

import it.unimi.dsi.fastutil.ints.IntList;

public interface ItemMetadataRetriever {
    IntList cakeBagCakeYears();
}
