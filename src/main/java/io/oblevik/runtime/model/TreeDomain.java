/*
 * Loads and holds the domain tree of one profile for one session and one set of region versions.
 * load runs a Loader that reads types, collections and type attributes first, then the visible
 * elements with their attribute values, extra attributes and tags, and finally the references. It
 * links elements to parents level by level from the root and records each one by path. The
 * TreeDomain keeps immutable copies of its lookup maps, while the objects inside stay mutable. The
 * valid flag only marks the tree stale for holders reading isValid.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The whole domain tree of one profile, as seen from one work session (or from the head) and one
 * set of region versions. Objects are found by path ("/" is the root).
 */
@Slf4j
public class TreeDomain {

    private static final String ROOT_PATH = "/";

    @Getter
    private final String profile;
    @Getter
    private final int sid;
    @Getter
    private final Set<Integer> versionIds;
    @Getter
    private final DomainObjectImpl root;
    private final List<DomainObjectType> rootTypes;
    /**
     * Keyed as "ownerTypeCode/collectionCode" by key().
     */
    private final Map<String, DomainObjectType> collections;
    private final Map<String, DomainObjectImpl> objectsByPath;
    /**
     * Volatile, so an invalidate from one thread is seen by readers on others.
     */
    private volatile boolean valid = true;

    public TreeDomain(String profile, int sid, Set<Integer> versionIds, DomainObjectImpl root,
                      List<DomainObjectType> rootTypes, Map<String, DomainObjectType> collectionsByOwnerAndCode,
                      Map<String, DomainObjectImpl> objectsByPath) {
        this.profile = profile;
        this.sid = sid;
        this.versionIds = versionIds;
        this.root = root;
        // These copies are immutable and reject null entries, keys or values with a
        // NullPointerException.
        this.rootTypes = List.copyOf(rootTypes);
        this.collections = Map.copyOf(collectionsByOwnerAndCode);
        this.objectsByPath = Map.copyOf(objectsByPath);
    }

    /**
     * The object at the path, or null. A blank path or "/" is the root; a trailing "/" is ignored.
     */
    public DomainObject getObjectsByPath(String path) {
        // After trimming, " / " also gives the root.
        if (path == null || path.isBlank() || ROOT_PATH.equals(path.trim())) {
            return root;
        }
        String p = path.trim();
        // One trailing slash is removed, so "/policy[P1]/" finds "/policy[P1]". The lookup is
        // otherwise exact and case-sensitive.
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return objectsByPath.get(p);
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    /**
     * The collection of that code on the type of that code, or null.
     */
    public DomainObjectType getType(String parentTypeCode, String collectionCode) {
        // For example, getType("policy", "risks") looks up "policy/risks", which is built from the
        // owning type's code, not the element type's.
        return collections.get(key(parentTypeCode, collectionCode));
    }

    public List<DomainObjectType> getRootTypes() {
        return rootTypes;
    }

    public int size() {
        // The root is never put into the path map, so it is not counted.
        return objectsByPath.size();
    }

    @Override
    public String toString() {
        return "TreeDomain[profile=" + profile + ", sid=" + sid + ", versions=" + versionIds + ", objects=" + size()
                + ", valid=" + valid + "]";
    }

    private static String key(String ownerTypeCode, String collectionCode) {
        // A null type code becomes the text "null" in the key, not a null key.
        return ownerTypeCode + "/" + collectionCode;
    }

    /**
     * Reads the tree of a profile. Visible elements are the live head elements and, when sid > 0,
     * the elements of that work session: a session copy replaces the head element it was copied
     * from, and an archived session copy hides it. An element bound to a region version is kept
     * only when that version is among versionIds; versionIds == null keeps every version.
     */
    public static TreeDomain load(DomainCacheDao dao, String profile, int sid, Set<Integer> versionIds,
                                  AttributeValueProvider valueProvider) {
        return new Loader(dao, profile, sid, versionIds, valueProvider).load();
    }

    private static final class Loader {

        private final DomainCacheDao dao;
        private final String profile;
        private final int sid;
        private final Set<Integer> versionIds;
        private final AttributeValueProvider valueProvider;
        private final DialectTemplate sql = DialectRegistry.getDialectTemplate();

        /**
         * Type id to type code, for non-archived types of the profile.
         */
        private final Map<Integer, String> typeCodes = new HashMap<>();
        /**
         * Keeps query order (collorder, then id), which then orders root types and child types.
         */
        private final Map<Integer, DomainObjectTypeImpl> collectionsById = new LinkedHashMap<>();
        /**
         * Collection id to the id of the type that owns the collection.
         */
        private final Map<Integer, Integer> collectionOwner = new HashMap<>();
        /**
         * Owner type id to its attribute definitions in attrorder; this order is what sortLike
         * restores.
         */
        private final Map<Integer, List<DomainAttribute>> typeAttributes = new HashMap<>();
        private final Map<Integer, Integer> typeAttributeOwner = new HashMap<>();
        private final Map<Integer, DomainAttribute> typeAttributesById = new HashMap<>();
        /**
         * Collection id to the id of the type of its elements.
         */
        private final Map<Integer, Integer> elementTypeOfCollection = new HashMap<>();

        Loader(DomainCacheDao dao, String profile, int sid, Set<Integer> versionIds, AttributeValueProvider valueProvider) {
            this.dao = dao;
            this.profile = profile;
            // A non-positive sid becomes -1 for the session filter in visibleElements. The loaded
            // TreeDomain also gets -1 as its sid.
            this.sid = sid > 0 ? sid : -1;
            this.versionIds = versionIds;
            this.valueProvider = valueProvider;
        }

        TreeDomain load() {
            long t = System.currentTimeMillis();
            // Types load first because collections and the root need typeCodes.
            Integer rootTypeId = loadTypes();
            loadCollections();
            loadTypeAttributes();

            List<DomainObjectType> rootTypes = new ArrayList<>();
            Map<String, DomainObjectType> byKey = new HashMap<>();
            for (Map.Entry<Integer, DomainObjectTypeImpl> e : collectionsById.entrySet()) {
                Integer owner = collectionOwner.get(e.getKey());
                // Each collection is registered under its owner type's code, so getType works on
                // the owner side.
                byKey.put(key(typeCodes.get(owner), e.getValue().getCode()), e.getValue());
                if (Objects.equals(owner, rootTypeId)) {
                    rootTypes.add(e.getValue());
                }
            }
            String rootTypeCode = rootTypeId != null ? typeCodes.get(rootTypeId) : null;
            // The root pseudo-collection has no id and no code. Its children are the collections
            // owned by the root type.
            DomainObjectTypeImpl rootCollection = new DomainObjectTypeImpl(null, null, null, rootTypeCode, false);
            rootTypes.forEach(rootCollection::addChildType);
            // The root has a null id. That is why root-level rows, filed under a null parent key,
            // are found by byParent.get(root.getId()).
            DomainObjectImpl root = new DomainObjectImpl(null, null, rootTypeCode, rootTypeCode, null, ROOT_PATH,
                    null, rootCollection, rootTypeCode, null, null);

            Map<String, DomainObjectImpl> byPath = new HashMap<>();
            Map<Integer, DomainObjectImpl> byId = loadElements(root, byPath);
            loadReferences(byId, byPath);
            TreeDomain tree = new TreeDomain(profile, sid, versionIds, root, rootTypes, byKey, byPath);
            log.debug("loaded {}, time={}", tree, System.currentTimeMillis() - t);
            return tree;
        }

        private Integer loadTypes() {
            Integer rootTypeId = null;
            // If several rows have roottype set, the last one read becomes the root type. If none
            // has it, the root type id stays null and there are no root types.
            for (Map<String, Object> row : query("select t.id, t.$code, t.roottype from @domaintype t "
                    + "where t.profile_code = ? and t.$archive = 0", profile)) {
                Integer id = integer(row, "id");
                typeCodes.put(id, string(row, "code"));
                if (bool(row, "roottype")) {
                    rootTypeId = id;
                }
            }
            return rootTypeId;
        }

        private void loadCollections() {
            Map<Integer, List<DomainObjectTypeImpl>> byOwner = new HashMap<>();
            Map<Integer, Integer> elementType = new HashMap<>();
            for (Map<String, Object> row : query("select c.id, c.type_id, c.collectiontype_id, c.$code, c.$name, c.multiple "
                    + "from @domaintypecollection c join @domaintype t on t.id = c.type_id "
                    + "where t.profile_code = ? and c.$archive = 0 order by c.collorder, c.id", profile)) {
                Integer id = integer(row, "id");
                Integer owner = integer(row, "type_id");
                Integer collectionTypeId = integer(row, "collectiontype_id");
                DomainObjectTypeImpl collection = new DomainObjectTypeImpl(id, string(row, "code"), string(row, "name"),
                        typeCodes.get(collectionTypeId), bool(row, "multiple"));
                collectionsById.put(id, collection);
                collectionOwner.put(id, owner);
                elementType.put(id, collectionTypeId);
                byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(collection);
            }
            // A second pass is needed because a collection's child types are the collections owned
            // by its element type, which may be read later. For example, "risks" with element type
            // risk gets every collection that risk owns.
            for (Map.Entry<Integer, DomainObjectTypeImpl> e : collectionsById.entrySet()) {
                byOwner.getOrDefault(elementType.get(e.getKey()), List.of()).forEach(e.getValue()::addChildType);
            }
            elementTypeOfCollection.putAll(elementType);
        }

        private void loadTypeAttributes() {
            for (Map<String, Object> row : query("select a.id, a.type_id, a.attrtype, a.$code, a.$name, a.description, "
                    + "a.defaultreftype, a.defaultrefname from @domaintypeattribute a join @domaintype t on t.id = a.type_id "
                    + "where t.profile_code = ? and a.$archive = 0 order by a.attrorder, a.id", profile)) {
                Integer id = integer(row, "id");
                Integer owner = integer(row, "type_id");
                // A definition carries the default reference type and name as its raw type and
                // value, and has no definition of its own.
                DomainAttribute definition = new DomainAttribute(string(row, "code"), string(row, "name"),
                        string(row, "description"), string(row, "attrtype"), Type.fromName(string(row, "defaultreftype")),
                        string(row, "defaultrefname"), null, valueProvider);
                typeAttributes.computeIfAbsent(owner, k -> new ArrayList<>()).add(definition);
                typeAttributeOwner.put(id, owner);
                typeAttributesById.put(id, definition);
            }
        }

        private String visibleElements(String alias) {
            // There are two placeholders, profile then session id, so every query using this
            // passes profile and sid in that order.
            return alias + ".profile_code = ? and (" + alias + ".head = 1 or (" + alias + ".head = 0 and "
                    + alias + ".worksessionid = ?))";
        }

        private Map<Integer, DomainObjectImpl> loadElements(DomainObjectImpl root, Map<String, DomainObjectImpl> byPath) {
            List<Map<String, Object>> rows = query("select e.id, e.parent_id, e.collection_id, e.regionversion_id, e.$code, "
                    + "e.$name, e.description, e.$archive, e.head, e.copyfromid, rv.versionnumber, r.$code as regioncode "
                    + "from @domainelement e left join @regionversion rv on rv.id = e.regionversion_id "
                    + "left join @region r on r.id = rv.region_id where " + visibleElements("e") + " order by e.id",
                    profile, sid);
            // head rows replaced or hidden by a session copy, and the alias from a head id to its copy
            Map<Integer, Integer> alias = new HashMap<>();
            // If two session copies point at the same head id, the later row (the higher id) takes
            // the alias.
            for (Map<String, Object> row : rows) {
                Integer copyFrom = integer(row, "copyfromid");
                if (!bool(row, "head") && copyFrom != null) {
                    alias.put(copyFrom, integer(row, "id"));
                }
            }
            Map<Integer, Map<String, Object>> visible = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                Integer id = integer(row, "id");
                // Example: head 10 and session copy 25 with copyfromid 10 and archive set. The
                // alias maps 10 to 25, so 10 counts as replaced and 25 as archived, and neither is
                // visible.
                boolean replaced = bool(row, "head") && alias.containsKey(id);
                Integer rv = integer(row, "regionversion_id");
                // Unbound elements are always kept. Bound ones are kept when versionIds is null or
                // contains their version.
                boolean inVersion = rv == null || versionIds == null || versionIds.contains(rv);
                if (!bool(row, "archive") && !replaced && inVersion) {
                    visible.put(id, row);
                }
            }
            // Tags are read for the whole profile, without session, archive or version filtering.
            Map<Integer, List<String>> tags = loadTags();
            Map<Integer, List<Map<String, Object>>> values = groupByElement(query("select v.domainelement_id as element_id, "
                    + "v.typeattribute_id, v.reftype, v.refname from @domainelementattribute v join @domainelement e "
                    + "on e.id = v.domainelement_id where " + visibleElements("e"), profile, sid));
            Map<Integer, List<Map<String, Object>>> extras = groupByElement(query("select x.domainelement_id as element_id, "
                    + "x.$code, x.$name, x.description, x.attrtype, x.attrvalue, x.reftype from @domainelementextraattr x "
                    + "join @domainelement e on e.id = x.domainelement_id where " + visibleElements("e") + " order by x.id",
                    profile, sid));

            Map<Integer, DomainObjectImpl> byId = new HashMap<>();
            // parents are created before their children: walk from the root down by parent id
            Map<Integer, List<Map<String, Object>>> byParent = new HashMap<>();
            for (Map<String, Object> row : visible.values()) {
                Integer parent = integer(row, "parent_id");
                // Mapping the parent through alias hangs children of a replaced head element under
                // its session copy.
                Integer parentKey = parent == null ? null : alias.getOrDefault(parent, parent);
                byParent.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(row);
            }
            List<DomainObjectImpl> level = List.of(root);
            while (!level.isEmpty()) {
                List<DomainObjectImpl> next = new ArrayList<>();
                for (DomainObjectImpl parent : level) {
                    // Elements whose parent is not visible are never reached and are left out of
                    // the tree without a warning.
                    for (Map<String, Object> row : byParent.getOrDefault(parent.getId(), List.of())) {
                        DomainObjectImpl child = createElement(parent, row, tags, values, extras);
                        if (child == null) {
                            // A skipped element also drops its whole subtree, since it never
                            // enters the next level.
                            continue;
                        }
                        parent.addChild(child);
                        byId.put(child.getId(), child);
                        // When two elements share a path, the first one created keeps it. Later
                        // ones stay in children and byId but cannot be found by path.
                        byPath.putIfAbsent(child.getPath(), child);
                        next.add(child);
                    }
                }
                level = next;
            }
            // lookups by a head id reach the session copy; references of the replaced head row are not taken over
            alias.forEach((headId, copyId) -> {
                if (byId.containsKey(copyId)) {
                    // putIfAbsent keeps an element whose own id equals the head id.
                    byId.putIfAbsent(headId, byId.get(copyId));
                }
            });
            return byId;
        }

        private DomainObjectImpl createElement(DomainObjectImpl parent, Map<String, Object> row, Map<Integer, List<String>> tags,
                                               Map<Integer, List<Map<String, Object>>> values,
                                               Map<Integer, List<Map<String, Object>>> extras) {
            Integer id = integer(row, "id");
            Integer collectionId = integer(row, "collection_id");
            DomainObjectTypeImpl collection = collectionsById.get(collectionId);
            // Collections of other profiles and archived collections are not in collectionsById.
            if (collection == null) {
                log.warn("domain element {} of profile {} is in unknown or archived collection {}, skipped", id, profile, collectionId);
                return null;
            }
            String code = string(row, "code");
            Integer rv = integer(row, "regionversion_id");
            RegionCached region = rv == null ? null : new RegionCached(rv, string(row, "regioncode"), string(row, "versionnumber"));
            // An element's own collection is also its type collection, so its child types are
            // those of its collection.
            DomainObjectImpl element = new DomainObjectImpl(id, parent.getId(), code, string(row, "name"),
                    string(row, "description"), DomainTokenResolver.childPath(parent.getPath(), collection.getCode(), code),
                    collection, collection, collection.getCollectionType(), region, tags.get(id));

            Map<Integer, Map<String, Object>> ownValues = new HashMap<>();
            for (Map<String, Object> value : values.getOrDefault(id, List.of())) {
                // If several value rows name the same type attribute, the last one read is used.
                ownValues.put(integer(value, "typeattribute_id"), value);
            }
            Integer elementTypeId = elementTypeOfCollection.get(collectionId);
            // This map has no fixed order, so attributes are added unordered and sorted
            // afterwards.
            for (Map.Entry<Integer, DomainAttribute> e : typeAttributesById.entrySet()) {
                if (!Objects.equals(typeAttributeOwner.get(e.getKey()), elementTypeId)) {
                    continue;
                }
                DomainAttribute definition = e.getValue();
                Map<String, Object> value = ownValues.get(e.getKey());
                // An element value replaces both the reference type and the name. Without one, the
                // definition's defaults are used, and the definition stays reachable through
                // getAttribute.
                Type rawType = value != null ? Type.fromName(string(value, "reftype")) : definition.getRawType();
                String rawValue = value != null ? string(value, "refname") : definition.getRawValue();
                element.addAttribute(new DomainAttribute(definition.getCode(), definition.getName(), definition.getDescription(),
                        definition.getType(), rawType, rawValue, definition, valueProvider));
            }
            // Positions are looked up by the definition object each attribute was created from.
            sortLike(element.getAttributes(), typeAttributes.getOrDefault(elementTypeId, List.of()));
            // Extra attributes come in x.id order and become local attributes with no type-level
            // definition.
            for (Map<String, Object> extra : extras.getOrDefault(id, List.of())) {
                element.addDynamicAttribute(new DomainAttribute(string(extra, "code"), string(extra, "name"),
                        string(extra, "description"), string(extra, "attrtype"), Type.fromName(string(extra, "reftype")),
                        string(extra, "attrvalue"), null, valueProvider));
            }
            return element;
        }

        private void loadReferences(Map<Integer, DomainObjectImpl> byId, Map<String, DomainObjectImpl> byPath) {
            for (Map<String, Object> row : query("select f.parent_id, f.collection_id, f.elementpath from @domainreference f "
                    + "join @domainelement e on e.id = f.parent_id where " + visibleElements("e") + " order by f.id", profile, sid)) {
                // A head id whose row was replaced resolves to the session copy here. The id check
                // below then fails, because the copy's id differs from the row's parent id.
                DomainObjectImpl parent = byId.get(integer(row, "parent_id"));
                DomainObjectTypeImpl collection = collectionsById.get(integer(row, "collection_id"));
                // The target must be a loaded element that holds its path in byPath.
                DomainObjectImpl target = byPath.get(string(row, "elementpath"));
                if (parent != null && Objects.equals(parent.getId(), integer(row, "parent_id"))
                        && collection != null && target != null) {
                    parent.addReference(collection.getCode(), target);
                }
            }
        }

        private Map<Integer, List<String>> loadTags() {
            Map<Integer, List<String>> tags = new HashMap<>();
            try {
                for (Map<String, Object> row : query("select ec.domainelements_id as element_id, c.$name from @domainelement_category ec "
                        + "join @category c on c.id = ec.categories_id join @domainelement e on e.id = ec.domainelements_id "
                        + "where e.profile_code = ?", profile)) {
                    tags.computeIfAbsent(integer(row, "element_id"), k -> new ArrayList<>()).add(string(row, "name"));
                }
            } catch (RuntimeException e) {
                log.warn("domain element tags of profile {} not read: {}", profile, e.getMessage());
            }
            return tags;
        }

        private void sortLike(List<DomainAttribute> attributes, List<DomainAttribute> order) {
            attributes.sort((a, b) -> Integer.compare(order.indexOf(a.getAttribute()), order.indexOf(b.getAttribute())));
        }

        private Map<Integer, List<Map<String, Object>>> groupByElement(List<Map<String, Object>> rows) {
            Map<Integer, List<Map<String, Object>>> result = new HashMap<>();
            for (Map<String, Object> row : rows) {
                result.computeIfAbsent(integer(row, "element_id"), k -> new ArrayList<>()).add(row);
            }
            return result;
        }

        private List<Map<String, Object>> query(String template, Object... args) {
            List<Map<String, Object>> rows = dao.queryForList(sql.parse(template), args);
            // A null result from the DAO is treated as no rows.
            return rows == null ? Collections.emptyList() : rows;
        }
    }

    private static Object value(Map<String, Object> row, String column) {
        // A column present with a null value returns null without trying the other spellings.
        if (row.containsKey(column)) {
            return row.get(column);
        }
        // This covers drivers that return upper-case labels, such as "REGIONCODE" for
        // "regioncode". The last step compares case-insensitively.
        Object v = row.get(column.toUpperCase(Locale.ROOT));
        if (v != null) {
            return v;
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String string(Map<String, Object> row, String column) {
        Object v = value(row, column);
        return v == null ? null : v.toString();
    }

    private static Integer integer(Map<String, Object> row, String column) {
        Object v = value(row, column);
        // Accepts any Number type, such as Long or BigDecimal, truncated to int.
        return v == null ? null : ((Number) v).intValue();
    }

    private static boolean bool(Map<String, Object> row, String column) {
        Object v = value(row, column);
        if (v instanceof Boolean b) {
            return b;
        }
        // Only a Boolean or a non-zero number counts as true. Null, or the string "1", gives
        // false.
        return v instanceof Number n && n.intValue() != 0;
    }
}
