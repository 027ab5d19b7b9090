/*
 * Keeps the elements that share one code and indexes them in two ways. Every element is stored in
 * guidMap under a key built from profile, region, version and sid. The current head is stored in
 * headMap under the profile, region and version key alone. put files an element into both maps,
 * and it drops a head when the same element id comes back as a non-head for that key. Head lookups
 * read headMap and fall back to the "0" key when no region version or profile key fits. Both maps
 * are concurrent, but put and remove change them in separate steps.
 */
package io.oblevik.core.mp.manager.group;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CodeGroup<E extends GroupElement> {

    /**
     * headMap key for an element that has no profile and also lacks a region or a version;
     * getHead() reads only this key.
     */
    private static final String DEFAULT_VER = "0";
    @Getter
    private final String code;
    private final Map<String, E> headMap = new ConcurrentHashMap<>(); //all heads (1 per region version profile, only for regions with defined heads)          KEY: [profile]@[region]/[ver]
    private final Map<String, E> guidMap = new ConcurrentHashMap<>(); //all elements (for versioned map pairs: 1 head,n inactive)                           KEY: @[KEY]:[SID]

    public CodeGroup(String code) {
        this.code = code;
    }

    public void put(E element) {
        // Only elements of this group's code are accepted; an element of another code throws
        // instead of being stored.
        if (!element.getElementCode().equals(this.code)) {
            throw new OblevikRuntimeException("Assertion failed");
        }
        // An element with the same key replaces the earlier one: profile "P", region "R", version
        // "2" and sid 9 give "@P@R/2:9".
        guidMap.put(guid(element), element);
        if (element.isHead()) {
            headMap.put(ver(element), element);
        } else {
            //check if pair element
            E curHead = headMap.get(ver(element));
            if (curHead != null && curHead.getElementId() == element.getElementId()) {
                headMap.remove(ver(element));
            }
        }
    }

    public void remove(int pid) {
        // removeFromMap stops at its first match, so each map loses at most one entry with this
        // id.
        removeFromMap(pid, guidMap, "guid map");
        removeFromMap(pid, headMap, "head map");
    }

    public void removeHead(int pid){
        removeFromMap(pid, headMap, "head map");
    }

    /**
     * Objects.equals lets a null region code or version number match only heads that also lack it;
     * the element with currentId is left out.
     */
    public List<E> findPreviousHeads(int currentId, String regionCode, String versionNumber) {
        return this.getHeads().stream()
                .filter(h->h.getElementId()!=currentId)
                .filter(h-> Objects.equals(regionCode(h), regionCode))
                .filter(h->Objects.equals(versionNumber(h), versionNumber))
                .toList();
    }

    private String regionCode(E element) {
        RegionDto region = element.getRegion();
        return region != null ? region.getCode() : null;
    }

    private String versionNumber(E element) {
        RegionVersionDto version = element.getRegionVersion();
        return version != null ? version.getNumber() : null;
    }

    private void removeFromMap(int pid, Map<?, E> map, String mapName){
        Iterator<? extends Map.Entry<?, E>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            E i = entry.getValue();
            if (i.getElementId() == pid) {
                it.remove();
                log.debug("removed element {} from {}", pid, mapName);
                break;
            }
        }
    }

    public Optional<RegionDto> getHeadRegion() {
        // The "first" value follows ConcurrentHashMap iteration order, which is not defined, so
        // with several heads any one of their regions may be returned.
        return headMap.isEmpty() ? Optional.empty() : getRegionFromFirstElement();
    }

    private Optional<RegionDto> getRegionFromFirstElement() {
        if (headMap.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(headMap.values().iterator().next().getRegion());
    }

    public String getHeadProfile() {
        return headMap.isEmpty() ? null : headMap.values().iterator().next().getProfileCode();
    }

    public Optional<E> getHead(String region, String version, String profile) {
        return Optional.ofNullable(headMap.get(ver(profile, region, version)));
    }

    public Optional<E> getHead(RegionDto region, String version, String profile) {
        if (region != null) {
            return getHead(region.getCode(), version, profile); //raw
        }
        // With no region, the profile-only key "profile@" is tried first (or "0" when the profile
        // is null), then the default head.
        return Optional.ofNullable(headMap.get(ver(profile, null, null))) //default regions
                .or(this::getHead); //other versions (eg. input level only versions)
    }

    public Optional<E> getHead(RegionDto region, RegionVersionDto rv) {
        // If either argument is null the default head is returned and the region's profile is not
        // used.
        return region == null || rv == null ? getHead() : getHead(region.getCode(), rv.getNumber(), region.getProfileCode());
    }

    public Optional<E> getHead(RegionVersion rv) {
        // A region without a profile also gives the default head, even when the region code and
        // number are known.
        return rv == null || rv.getRegion().getProfile() == null ? getHead() : getHead(rv.getRegionCode(), rv.getNumber(), rv.getRegion().getProfile().getCode());
    }

    public Optional<E> getHead(RegionVersion rv, String profileCode) {
        if (rv!=null) {
            return rv.getRegion().getProfile() == null ? getHead() : getHead(rv.getRegionCode(), rv.getNumber(), rv.getRegion().getProfile().getCode());
        } else if (profileCode!=null){
            // Without a version, the profileCode alone picks the "profile@" key, then falls back
            // to the default head.
            return Optional.ofNullable(headMap.get(ver(profileCode, null, null))) //default regions
                    .or(this::getHead); //other versions (eg. input level only versions)
        } else {
            return getHead();
        }
    }


    /**
     * @return default head element
     */
    public Optional<E> getHead() {
        return Optional.ofNullable(headMap.get(DEFAULT_VER));
    }

    /**
     * Returns the live values view of the map, so later puts and removes show through it.
     */
    public Collection<E> getAll() {
        return guidMap.values();
    }

    public Collection<E> getHeads() {
        return headMap.values();
    }

    /**
     * The region code comes from the RegionDto and falls back to the version's own region code: no
     * RegionDto, version "3" of region "R" and profile "P" give "P@R/3".
     */
    private String ver(E element) {
        String region = null;
        String version = null;
        RegionDto r = element.getRegion();
        RegionVersionDto rv = element.getRegionVersion();
        if (r != null) {
            region = r.getCode();
        }
        if (rv != null) {
            version = rv.getNumber();
            if (region == null) {
                region = rv.getRegionCode();
            }
        }
        return ver(element.getProfileCode(), region, version);
    }

    /**
     * Format:
     * default ver: "0"
     * profile only: [profile]@
     * region version: [profile]@[region]/[version]
     *
     * @param profile code
     * @param region  code
     * @param version symbol
     * @return string value
     */
    private String ver(String profile, String region, String version) {
        // If region and version are present but the profile is null, string concatenation writes
        // it out, and the key becomes "null@R/3".
        if (region == null || version == null) {
            return profile != null ? profile + "@" : DEFAULT_VER;
        }
        return profile + "@" + region + "/" + version;
    }

    private String guid(E element) {
        return guid(ver(element), element.getElementSid());
    }

    private String guid(String version, int sid) {
        return "@" + version + ":" + sid;
    }

    /**
     * Emptiness is judged by guidMap alone, so removeHead never makes a group empty.
     */
    public boolean isEmpty() {
        return guidMap.isEmpty();
    }

    @Override
    public String toString() {
        return "CodeGroup[" +
                "code=" + code +
                Printer.print(guidMap.entrySet(), "guid map") +
                Printer.print(headMap.entrySet(), "head map") +
                ']';
    }
}
