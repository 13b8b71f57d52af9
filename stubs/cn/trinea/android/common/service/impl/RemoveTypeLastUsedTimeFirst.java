// Stand-in for trinea android-common's RemoveTypeLastUsedTimeFirst: not served by any registry.
// The library drops the least recently used entry when a cache is full; the ImageSDCardCache
// stand-in sets no size limit, so it never has to pick one.
package cn.trinea.android.common.service.impl;

/**
 * Empty here: no cache-entry comparison, unlike the library's class.
 */
public class RemoveTypeLastUsedTimeFirst {
}
