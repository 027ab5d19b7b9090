/*
 * Manages a profile's context types and their attributes in the database, and answers questions
 * about dotted paths over them. Writes change the loaded entities through the DAOs and finish in
 * changed(); reads either convert entities to DTOs through the assembler or build the engine views
 * GmoSandbox and BundleDef. Path questions all go through resolve, which starts at the profile's
 * context-model type and follows each token's attribute to that attribute's context type.
 * Suggested values come from SuggestedValuesProvider beans, looked up by bean name in the
 * application context each time they are needed.
 */
package io.oblevik.core.mp.service.sxtd;

import io.oblevik.core.dao.sandbox.model.SandboxAttributeDao;
import io.oblevik.core.dao.sandbox.model.SandboxTypeDao;
import io.oblevik.core.dao.sandbox.model.SandboxTypesDefinitionDao;
import io.oblevik.core.dao.sandbox.model.SuggestedValueConfigurationDao;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.definition.SandboxAttributeDataType;
import io.oblevik.core.mp.context.definition.SandboxType;
import io.oblevik.core.mp.context.definition.SandboxTypesDefinition;
import io.oblevik.core.mp.context.definition.SuggestedValueConfiguration;
import io.oblevik.core.mp.context.definition.TypeDefinitionSource;
import io.oblevik.core.mp.context.form.FormProperty;
import io.oblevik.core.mp.context.form.SuggestedValuesProvider;
import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;
import io.oblevik.runtime.sandbox.GmoSandbox;
import io.oblevik.runtime.sandbox.GmoSandboxAttribute;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.sandbox.GmoSandboxSuggestedValue;
import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The context types of a profile live in one SandboxTypesDefinition named after the profile
 * code; the type flagged contextModel is the root of the context. Attribute paths are dotted
 * attribute names from the root ("client.address.city"); "$size" after a collection is its size.
 * Every change bumps the definition's timestamp and clears ContextInspector's caches.
 */
@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class ContextTypesDefinitionServiceImpl implements ContextTypesDefinitionService {

    /**
     * Type names of simple attributes (the engine's level types).
     */
    static final List<String> SIMPLE_TYPES = List.of("string", "number", "integer", "date", "datetime", "boolean");

    /**
     * Only getType strips this token, and only when the path ends with a dot followed by it;
     * resolve treats it as an ordinary attribute name.
     */
    private static final String SIZE_TOKEN = "$size";

    private final SandboxTypeDao typeDao;
    private final SandboxAttributeDao attributeDao;
    private final SandboxTypesDefinitionDao definitionDao;
    private final SuggestedValueConfigurationDao suggestedValueDao;
    /**
     * Parses and writes the key/value settings string of a suggested value provider.
     */
    private final ObjectReaderWriter readerWriter;
    /**
     * Used only to look up the SuggestedValuesProvider beans on each request.
     */
    private final ApplicationContext applicationContext;
    /**
     * Held as a provider so the service also works without a ContextInspector bean: changed() then
     * gets null and skips clearing the caches.
     */
    private final ObjectProvider<ContextInspector> contextInspector;

    /**
     * Created per service instance rather than injected; converts entities to DTOs and writes
     * provider settings into configuration entities.
     */
    private final SandboxTypesDefinitionAssembler assembler = new SandboxTypesDefinitionAssembler();

    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getContextModelForDefinition(String currentProfileCode) {
        // Looks up the type flagged contextModel in the definition named by the profile code.
        return assembler.convert(typeDao.findContextModelTypeByDefinitionName(currentProfileCode));
    }

    @Override
    public Integer defineType(String currentProfileCode, ContextTypeDto type) {
        SandboxTypesDefinition definition = definitionDao.findByName(currentProfileCode);
        // The definition is created on the first type of a profile, with the profile code as both
        // constructor arguments.
        if (definition == null) {
            definition = definitionDao.save(new SandboxTypesDefinition(currentProfileCode, currentProfileCode));
        }
        // Type names are unique per profile; the check runs after the definition may already have
        // been saved, so a rejected first type still leaves an empty definition behind.
        if (typeDao.findByName(currentProfileCode, type.getName()) != null) {
            throw new OblevikIllegalStateException("Context type already exists: " + type.getName());
        }
        SandboxType entity = new SandboxType(type.getName(), type.getDescription());
        entity.setGmoTableName(type.getGmoTableName());
        // The type is attached to the definition and saved so that it has an id to return.
        definition.addType(entity);
        typeDao.save(entity);
        // Runs after the type is attached, so the profile query inside may return the new type
        // too; the identity filter in setContextModel keeps its flag from being cleared.
        setContextModel(entity, type.isContextModel(), currentProfileCode);
        changed(currentProfileCode);
        return entity.getId();
    }

    @Override
    @Transactional(readOnly = true)
    public List<SandboxAttribute> checkTypeForAvailability(int typeId) {
        // Returns the attributes that use the type, as deleteType and deleteTypeAndItsAttributes
        // read it; the list can include the type's own attributes when it refers to itself.
        return attributeDao.findAllTypesUsedAsAttributes(typeId);
    }

    @Override
    @Transactional(readOnly = true)
    public String showTypesThatUsesType(int typeId) {
        return describeAttributes(checkTypeForAvailability(typeId).stream());
    }

    private static String describeAttributes(Stream<SandboxAttribute> attributes) {
        // Formats each attribute as owner type and name, sorted and comma-joined: Order.client and
        // Account.owner give "Account.owner, Order.client"; an empty stream gives "", which
        // deleteType reads as no users.
        return attributes.map(a -> a.getType().getName() + "." + a.getName())
                .sorted()
                .collect(Collectors.joining(", "));
    }

    @Override
    public void changeType(ContextTypeDto type, String currentProfileCode) {
        // loadType throws for an unknown id before the name check runs.
        SandboxType entity = loadType(type.getId());
        SandboxType sameName = typeDao.findByName(currentProfileCode, type.getName());
        // A clash counts only when the same-named type is another entity, so saving a type under
        // its current name passes.
        if (sameName != null && !sameName.getId().equals(entity.getId())) {
            throw new OblevikIllegalStateException("Context type already exists: " + type.getName());
        }
        entity.setName(type.getName());
        entity.setDescription(type.getDescription());
        entity.setGmoTableName(type.getGmoTableName());
        // No explicit save: the changes are made on the type loaded in this transaction.
        entity.setModifiedDate(new java.util.Date());
        // Passing true clears the flag on every other type of the profile; passing false can leave
        // the profile without a root.
        setContextModel(entity, type.isContextModel(), currentProfileCode);
        changed(currentProfileCode);
    }

    /**
     * Refuses a type that attributes of other types still use.
     */
    @Override
    public void deleteType(Integer typeId, String currentProfileCode) {
        // Self-references are filtered out: a type Node whose attribute parent has type Node can
        // still be deleted, while Order.client of type Client blocks deleting Client.
        String users = describeAttributes(checkTypeForAvailability(typeId).stream()
                .filter(a -> !typeId.equals(a.getType().getId())));
        if (!users.isEmpty()) {
            throw new OblevikIllegalStateException("Context type " + typeId + " is used by attributes: " + users);
        }
        // The type is loaded only after the usage check, so an unknown id with no users ends in
        // "not found".
        removeType(loadType(typeId), currentProfileCode);
    }

    /**
     * Deletes the type, its attributes and the attributes of other types that use it.
     */
    @Override
    public void deleteTypeFull(Integer typeId, String currentProfileCode) {
        deleteTypeAndItsAttributes(typeId, currentProfileCode);
    }

    @Override
    public void deleteTypeAndItsAttributes(Integer typeId, String currentProfileCode) {
        // Detaches from their owning types the attributes of other types that use this type; the
        // type's own self-referencing attributes go with the type.
        for (SandboxAttribute user : attributeDao.findAllTypesUsedAsAttributes(typeId)) {
            if (!typeId.equals(user.getType().getId())) {
                user.getType().removeAttribute(user);
            }
        }
        removeType(loadType(typeId), currentProfileCode);
    }

    @Override
    public Integer defineAttribute(ContextAttributeDto attribute, String currentProfileCode) {
        // The containing type must exist; loadType throws otherwise.
        SandboxType type = loadType(attribute.getContainingTypeId());
        // Name uniqueness is checked within the containing type only, so two types may each have
        // an attribute of the same name.
        if (type.existsAttributeWithName(attribute.getName())) {
            throw new OblevikIllegalStateException("Context attribute already exists: " + type.getName() + "." + attribute.getName());
        }
        // dataType throws for a missing data type or an unknown context type, before anything is
        // attached to the type.
        SandboxAttribute entity = new SandboxAttribute(attribute.getName(), dataType(attribute.getDataType(), currentProfileCode),
                attribute.getDescription());
        // Copies the multivalue flag, persistence mode (defaulting to NO) and column name.
        apply(entity, attribute);
        // Attached to its type, then saved so that it has an id to return.
        type.addAttribute(entity);
        attributeDao.save(entity);
        changed(currentProfileCode);
        return entity.getId();
    }

    @Override
    public void changeAttribute(ContextAttributeDto attribute, String currentProfileCode) {
        SandboxAttribute entity = loadAttribute(attribute.getId());
        entity.setName(attribute.getName());
        entity.setDescription(attribute.getDescription());
        // A new data-type object replaces the old one on every change, even when the type is the
        // same.
        entity.setDataType(dataType(attribute.getDataType(), currentProfileCode));
        entity.setModifiedDate(new java.util.Date());
        apply(entity, attribute);
        changed(currentProfileCode);
    }

    @Override
    public void deleteAttribute(Integer attributeId) {
        // The caller passes no profile code, so it is taken from the owning type's definition; a
        // type without definition leads to changed(null), which only clears caches.
        SandboxAttribute entity = loadAttribute(attributeId);
        SandboxType type = entity.getType();
        type.removeAttribute(entity);
        attributeDao.delete(entity);
        changed(type.getDefinition() != null ? type.getDefinition().getName() : null);
    }

    /**
     * A configuration without a provider name removes the attribute's suggested values.
     */
    @Override
    public void changeAttributeSuggestedValuesConfiguration(SuggestedValueConfigurationDto configuration) {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(configuration.getValueProviderName())) {
            // The profile code is read before the deletion, while the attribute still links to its
            // configuration.
            String profileCode = attributeDao.findDefinitionName(configuration.getAttributeId());
            // The configuration is deleted by the attribute id, since configurations are keyed by
            // attribute id (getAttributeSuggestedValueConfigurationById reads them the same way);
            // a missing one is ignored.
            deleteSuggestedValue(configuration.getAttributeId());
            changed(profileCode);
            return;
        }
        SandboxAttribute attribute = loadAttribute(configuration.getAttributeId());
        SuggestedValueConfiguration entity = attribute.getSuggestedValueConfiguration();
        // An existing configuration is updated in place; a new one is attached to the attribute
        // only after its fields are filled.
        boolean created = entity == null;
        if (created) {
            entity = new SuggestedValueConfiguration();
        }
        entity.setValueProviderName(configuration.getValueProviderName());
        // The assembler serialises the DTO's provider settings into the entity through
        // readerWriter.
        assembler.writeValueProviderSettings(readerWriter, entity, configuration);
        if (created) {
            attribute.setSuggestedValueConfiguration(entity);
        }
        // Here the profile code comes from the attribute's owning type and its definition.
        changed(attribute.getType().getDefinition().getName());
    }

    @Override
    public void removeAll(String currentProfileCode) {
        // Removes every type of the profile, the root included.
        removeTypes(typeDao.findAllByDefinitionName(currentProfileCode), currentProfileCode);
    }

    @Override
    public void removeAllExceptRoot(String currentProfileCode) {
        // Keeps the root type; removeTypes still strips the root's attributes that point at the
        // removed types.
        List<SandboxType> types = typeDao.findAllByDefinitionName(currentProfileCode).stream()
                .filter(t -> !t.isContextModel())
                .collect(Collectors.toList());
        removeTypes(types, currentProfileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeById(Integer typeId) {
        // A null id returns null instead of reaching findById; an unknown id also returns null,
        // unlike loadType, which throws.
        return typeId == null ? null : typeDao.findById(typeId).map(assembler::convert).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public ContextAttributeDto getAttributeById(Integer attributeId) {
        // Same null handling as getTypeById; toDto adds the containing type id.
        return attributeId == null ? null : attributeDao.findById(attributeId).map(this::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(Integer attributeId) {
        // Looked up by attribute id, since that id keys the configuration; none gives null.
        return suggestedValueDao.findById(attributeId)
                .map(conf -> assembler.convert(readerWriter, attributeId, conf))
                .orElse(null);
    }

    @Override
    public SuggestedValueConfigurationDto toDto(Integer attributeId, String valueProviderName, String valueProviderSettings) {
        // No database access: converts a raw provider name and settings string.
        return assembler.convert(readerWriter, attributeId, valueProviderName, valueProviderSettings);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContextTypeDto> getAllTypes(String currentProfileCode) {
        // Order is the DAO's; unlike getAllAttributes no sorting is applied here.
        return typeDao.findAllByDefinitionName(currentProfileCode).stream().map(assembler::convert).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContextAttributeDto> getAllAttributes(Integer typeId) {
        // A null id yields an empty mutable list, while a non-null unknown id throws through
        // loadType.
        if (typeId == null) {
            return new ArrayList<>();
        }
        // Sorted by attribute name for a stable order.
        return loadType(typeId).getDefinedAttributes().stream()
                .sorted(Comparator.comparing(SandboxAttribute::getName))
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    /**
     * The simple types, then the context types of the profile.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ContextDataTypeDto> getAvailableDataTypes(String currentProfileCode) {
        // A mutable list, so the profile's context types can be appended after the simple types,
        // which keep the order of SIMPLE_TYPES.
        List<ContextDataTypeDto> result = SIMPLE_TYPES.stream().map(ContextDataTypeDto::new).collect(Collectors.toCollection(ArrayList::new));
        result.addAll(typeDao.findAllDataTypesByDefinitionName(currentProfileCode));
        return result;
    }

    @Override
    public boolean existsSmartParamTypeWithName(String typeName) {
        // Trimmed and lowercased before matching, so " Number " counts as the simple type
        // "number"; null gives false.
        return typeName != null && SIMPLE_TYPES.contains(typeName.trim().toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean existsValueProviderTypeWithName(String providerName) {
        // Checks the bean names of the provider beans; null gives false.
        return providerName != null && getAvailableSuggestedValuesProviders().containsKey(providerName);
    }

    @Override
    public List<String> getAvailableSuggestedValuesProvidersNames() {
        // The keys come from a TreeMap, so the names are returned sorted.
        return new ArrayList<>(getAvailableSuggestedValuesProviders().keySet());
    }

    /**
     * The SuggestedValuesProvider beans by bean name (enumSuggestedValuesProvider,
     * mpEnumSuggestedValuesProvider...), sorted by name.
     */
    @Override
    public Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders() {
        // A fresh sorted copy on each call, so callers may change it without touching the bean
        // map.
        return new TreeMap<>(applicationContext.getBeansOfType(SuggestedValuesProvider.class));
    }

    @Override
    @Transactional(readOnly = true)
    public FormProperty getFormProperty(String path, String currentProfileCode) {
        // Same as getFormPropertyOrDefault with no default value.
        return getFormPropertyOrDefault(path, currentProfileCode, null);
    }

    /**
     * Null when the path names no attribute of the profile's context.
     */
    @Override
    @Transactional(readOnly = true)
    public FormProperty getFormPropertyOrDefault(String path, String currentProfileCode, String defaultValue) {
        SandboxAttribute attribute = resolve(path, currentProfileCode);
        if (attribute == null) {
            return null;
        }
        // The suggested values are fetched from the provider on every call; the default value is
        // passed through unchecked.
        return new FormProperty(path, typeName(attribute.getDataType()), attribute.isMultivalue(), defaultValue,
                suggestedValues(attribute, currentProfileCode));
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getFullPathForAllAttributes(String currentProfileCode) {
        // Collects the paths by walking from the profile's root type.
        return new SandboxHelper().findAllSandboxPaths(typeDao.findContextModelTypeByDefinitionName(currentProfileCode));
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isCollection(String path, String currentProfileCode) {
        SandboxAttribute attribute = resolve(path, currentProfileCode);
        // An unknown path gives false rather than an error.
        return attribute != null && attribute.isMultivalue();
    }

    /**
     * True when the path names an attribute whose type is a context type, i.e. one that has
     * attributes of its own below it.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isSubPath(String path, String currentProfileCode) {
        SandboxAttribute attribute = resolve(path, currentProfileCode);
        // A SANDBOX_DEFINITION data type means the attribute's type is a context type.
        return attribute != null && attribute.getDataType().getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION;
    }

    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeByName(String name, String currentProfileCode) {
        // The lookup may return null, and that is passed to the assembler.
        return assembler.convert(typeDao.findByName(currentProfileCode, name));
    }

    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeByNameCaseInsensitive(String name, String currentProfileCode) {
        // Same as getTypeByName with a case-insensitive name match.
        return assembler.convert(typeDao.findByNameCaseInsensitive(currentProfileCode, name));
    }

    @Override
    @Transactional(readOnly = true)
    public ContextAttributeDto getAttributeByTypeIdAndName(int typeId, String attrName) {
        SandboxAttribute attribute = attributeDao.findByTypeIdAndName(typeId, attrName);
        // No such attribute gives null.
        return attribute == null ? null : toDto(attribute);
    }

    @Override
    public void deleteSuggestedValue(Integer suggestedValueId) {
        // A null or unknown id is ignored; unlike the other writes, this method does not call
        // changed().
        if (suggestedValueId != null && suggestedValueDao.existsById(suggestedValueId)) {
            suggestedValueDao.deleteById(suggestedValueId);
        }
    }

    /**
     * The profile's context types with their ids, or null when the profile has none.
     */
    @Override
    @Transactional(readOnly = true)
    public GmoSandbox getContext(String currentProfileCode) {
        SandboxTypesDefinition definition = definitionDao.findByName(currentProfileCode);
        List<SandboxType> types = typeDao.findAllByDefinitionName(currentProfileCode);
        // A profile whose definition is missing or has no types yields null.
        if (definition == null || types.isEmpty()) {
            return null;
        }
        List<GmoSandboxEntity> entities = new ArrayList<>();
        for (SandboxType type : types) {
            GmoSandboxEntity.GmoSandboxEntityBuilder entity = GmoSandboxEntity.builder()
                    .id(type.getId())
                    .name(type.getName())
                    .desc(type.getDescription())
                    .root(type.isContextModel())
                    .tableName(type.getGmoTableName());
            // Attributes are listed by name so the order does not depend on the entity collection.
            for (SandboxAttribute attribute : sorted(type.getDefinedAttributes())) {
                SuggestedValueConfiguration conf = attribute.getSuggestedValueConfiguration();
                entity.attribute(GmoSandboxAttribute.builder()
                        .id(attribute.getId())
                        .name(attribute.getName())
                        .type(typeName(attribute.getDataType()))
                        .simpleType(attribute.getDataType().getTypeDefinedBy() != TypeDefinitionSource.SANDBOX_DEFINITION)
                        .collection(attribute.isMultivalue())
                        .description(attribute.getDescription())
                        .gmoBinding(binding(attribute))
                        .columnName(attribute.getGmoColumnName())
                        .suggestedValue(conf == null ? null
                                : new GmoSandboxSuggestedValue(conf.getValueProviderName(), conf.getValueProviderSettings()))
                        .build());
            }
            entities.add(entity.build());
        }
        // The version is the definition's modified time in seconds, truncated to int:
        // 1,700,000,000,123 ms gives 1,700,000,000; a missing date gives 1.
        int version = definition.getModifiedDate() == null ? 1 : (int) (definition.getModifiedDate().getTime() / 1000);
        return new GmoSandbox(version, entities);
    }

    @Override
    @Transactional(readOnly = true)
    public BundleDef getBundleDef(String bundleCurrentProfileCode) {
        BundleDef bundle = new BundleDef();
        // A profile without types gives an empty bundle, unlike getContext, which returns null.
        for (SandboxType type : typeDao.findAllByDefinitionName(bundleCurrentProfileCode)) {
            TupleDef tuple = new TupleDef(type.getName(), type.getDescription(), type.isContextModel(), type.getGmoTableName());
            // Attributes are added by name, as in getContext.
            for (SandboxAttribute attribute : sorted(type.getDefinedAttributes())) {
                SuggestedValueConfiguration conf = attribute.getSuggestedValueConfiguration();
                tuple.addAttribute(AttributeDef.builder()
                        .name(attribute.getName())
                        .type(typeName(attribute.getDataType()))
                        .collection(attribute.isMultivalue())
                        .description(attribute.getDescription())
                        .columnName(attribute.getGmoColumnName())
                        .gmoBinding(binding(attribute))
                        .suggestedValueProvider(conf == null ? null : conf.getValueProviderName())
                        .suggestedValueSettings(conf == null ? null : conf.getValueProviderSettings())
                        .build());
            }
            bundle.addTuple(tuple);
        }
        return bundle;
    }

    /**
     * The type name of the attribute at the path; "integer" for the size of a collection; null
     * when the path names nothing.
     */
    @Override
    @Transactional(readOnly = true)
    public String getType(String path, String currentProfileCode) {
        // A size path asks whether the rest names a collection: "client.orders.$size" gives
        // "integer" when orders is multivalue, else null; a bare "$size" without a dot goes to
        // resolve.
        if (path != null && path.endsWith("." + SIZE_TOKEN)) {
            return isCollection(StringUtils.removeEnd(path, "." + SIZE_TOKEN), currentProfileCode) ? "integer" : null;
        }
        SandboxAttribute attribute = resolve(path, currentProfileCode);
        return attribute == null ? null : typeName(attribute.getDataType());
    }

    /**
     * Walks the path from the profile's root type, one attribute per token.
     */
    private SandboxAttribute resolve(String path, String profileCode) {
        SandboxType type = typeDao.findContextModelTypeByDefinitionName(profileCode);
        // No root type, or a null or blank path, gives null.
        if (type == null || StringUtils.isBlank(path)) {
            return null;
        }
        SandboxAttribute attribute = null;
        // StringUtils.split drops empty tokens, so "client..city" resolves like "client.city".
        for (String token : StringUtils.split(path, '.')) {
            // A token after an attribute of simple type finds no type to look in: "client.name.x"
            // gives null when name is a string.
            if (type == null) {
                return null;
            }
            attribute = type.getAttributeByName(token);
            if (attribute == null) {
                return null;
            }
            // The next token is looked up in this attribute's context type; for a simple type this
            // is null.
            type = attribute.getDataType().getSandboxType();
        }
        // For "client.address.city" this is the city attribute of the address type.
        return attribute;
    }

    private List<String> suggestedValues(SandboxAttribute attribute, String profileCode) {
        SuggestedValueConfiguration conf = attribute.getSuggestedValueConfiguration();
        if (conf == null) {
            return List.of();
        }
        // Providers are matched by bean name; a name with no bean is logged and yields no values
        // instead of failing.
        SuggestedValuesProvider provider = getAvailableSuggestedValuesProviders().get(conf.getValueProviderName());
        if (provider == null) {
            log.warn("unknown suggested values provider {} of context attribute {}", conf.getValueProviderName(), attribute.getName());
            return List.of();
        }
        // Blank settings give an empty map, otherwise readerWriter parses them.
        Map<String, String> settings = StringUtils.isBlank(conf.getValueProviderSettings()) ? Map.of()
                : readerWriter.readMap(conf.getValueProviderSettings());
        Collection<String> values = provider.getSuggestedValues(settings, profileCode);
        // A provider returning null gives an empty list; other results are copied into a new list.
        return values == null ? List.of() : new ArrayList<>(values);
    }

    private void apply(SandboxAttribute entity, ContextAttributeDto dto) {
        entity.setMultivalue(dto.isMultivalue());
        // A missing persistence mode is stored as NO; the column name is copied even when null.
        entity.setGmoPersistence(dto.getGmoPersistence() != null ? dto.getGmoPersistence() : SandboxAttrGmoPersistence.NO);
        entity.setGmoColumnName(dto.getGmoColumnName());
    }

    private SandboxAttributeDataType dataType(ContextDataTypeDto dto, String profileCode) {
        // A missing data type is rejected.
        if (dto == null) {
            throw new OblevikIllegalStateException("Context attribute without data type");
        }
        SandboxAttributeDataType dataType = new SandboxAttributeDataType();
        if (dto.isDefinedBySandbox()) {
            // A context type is found by id when one is given (loadType throws if unknown),
            // otherwise by name within the profile, where none found throws below.
            SandboxType type = dto.getSandboxTypeId() != null ? loadType(dto.getSandboxTypeId()) : typeDao.findByName(profileCode, dto.getName());
            if (type == null) {
                throw new OblevikIllegalStateException("Context type not found: " + dto.getName());
            }
            dataType.setTypeDefinedBy(TypeDefinitionSource.SANDBOX_DEFINITION);
            dataType.setSandboxType(type);
        } else {
            // Any other name is stored as a smart-param type name without checking it against
            // SIMPLE_TYPES.
            dataType.setTypeDefinedBy(TypeDefinitionSource.SMART_PARAM);
            dataType.setSmartParamTypeName(dto.getName());
        }
        return dataType;
    }

    /**
     * Only one type of a profile is the context model.
     */
    private void setContextModel(SandboxType type, boolean contextModel, String profileCode) {
        // Only setting the flag clears it on the others; the identity check skips the type itself.
        if (contextModel) {
            typeDao.findAllByDefinitionName(profileCode).stream()
                    .filter(t -> t != type && t.isContextModel())
                    .forEach(t -> t.setContextModel(false));
        }
        type.setContextModel(contextModel);
    }

    private void removeType(SandboxType type, String profileCode) {
        // The type is detached from its definition before the row is deleted.
        SandboxTypesDefinition definition = type.getDefinition();
        if (definition != null) {
            definition.removeType(type);
        }
        typeDao.delete(type);
        changed(profileCode);
    }

    /**
     * Attributes pointing at the removed types go first, so no foreign key is left dangling.
     */
    private void removeTypes(List<SandboxType> types, String profileCode) {
        // Ids of all types being removed, used to find attributes that point at any of them.
        Set<Integer> ids = types.stream().map(SandboxType::getId).collect(Collectors.toSet());
        // Attributes of every type of the profile, removed ones included, whose data type points
        // at a removed type are dropped: removing Address drops Client.address.
        for (SandboxType type : typeDao.findAllByDefinitionName(profileCode)) {
            type.getDefinedAttributes().removeIf(a -> a.getDataType().getSandboxType() != null
                    && ids.contains(a.getDataType().getSandboxType().getId()));
        }
        // The remaining attributes returned for the removed types lose their type link, and only
        // then are the types deleted, each with its own changed() call.
        attributeDao.findAllByTypeIn(types).forEach(a -> a.getDataType().setSandboxType(null));
        types.forEach(t -> removeType(t, profileCode));
    }

    private void changed(String profileCode) {
        // A null profile code skips the timestamp update but still clears the caches.
        if (profileCode != null) {
            definitionDao.updateTimestamp(profileCode);
        }
        // Null when no ContextInspector bean exists.
        ContextInspector inspector = contextInspector.getIfAvailable();
        if (inspector != null) {
            inspector.invalidateIsCollectionCache();
            inspector.invalidateIsSubPathCache();
        }
    }

    private ContextAttributeDto toDto(SandboxAttribute attribute) {
        ContextAttributeDto dto = assembler.convert(attribute);
        // Sets the owning type's id, or null when the attribute has no type.
        dto.setContainingTypeId(attribute.getType() != null ? attribute.getType().getId() : null);
        return dto;
    }

    private static String typeName(SandboxAttributeDataType dataType) {
        // A sandbox-defined data type whose type link is null, as removeTypes leaves it, falls
        // back to the smart-param name.
        return dataType.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION && dataType.getSandboxType() != null
                ? dataType.getSandboxType().getName()
                : dataType.getSmartParamTypeName();
    }

    private static String binding(SandboxAttribute attribute) {
        // A null persistence mode is reported as NO, matching the default in apply.
        return attribute.getGmoPersistence() != null ? attribute.getGmoPersistence().name() : SandboxAttrGmoPersistence.NO.name();
    }

    private static List<SandboxAttribute> sorted(Collection<SandboxAttribute> attributes) {
        // Sorts by attribute name into a new list; the entity collection is left as is.
        return attributes.stream().sorted(Comparator.comparing(SandboxAttribute::getName)).collect(Collectors.toList());
    }

    private SandboxType loadType(Integer id) {
        // Unknown ids fail with the id in the message instead of returning null.
        return typeDao.findById(id).orElseThrow(() -> new OblevikIllegalStateException("Context type not found with id: " + id));
    }

    private SandboxAttribute loadAttribute(Integer id) {
        // Same failure rule as loadType, for attributes.
        return attributeDao.findById(id).orElseThrow(() -> new OblevikIllegalStateException("Context attribute not found with id: " + id));
    }
}
