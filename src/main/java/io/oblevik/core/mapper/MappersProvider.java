/*
 * Holds one shared instance of each mapper as a static constant, obtained from MapStruct's Mappers
 * factory when this class is first loaded, so callers reuse these instances instead of creating
 * their own. The class cannot be instantiated.
 */
package io.oblevik.core.mapper;

import org.mapstruct.factory.Mappers;

public final class MappersProvider {

	/**
	 * Mappers.getMapper finds the implementation by the interface name plus "Impl" and
	 * instantiates it, so a missing implementation makes this class fail to initialise.
	 */
	public static final RegionMapper REGION_MAPPER = Mappers.getMapper(RegionMapper.class);
	public static final RegionVersionMapper REGION_VERSION_MAPPER = Mappers.getMapper(RegionVersionMapper.class);
	public static final RegionVersionScheduleMapper REGION_VERSION_SCHEDULE_MAPPER = Mappers.getMapper(RegionVersionScheduleMapper.class);
	public static final ParameterFilterMapper PARAMETER_FILTER_MAPPER = Mappers.getMapper(ParameterFilterMapper.class);
	public static final TagMapper CATEGORY_MAPPER = Mappers.getMapper(TagMapper.class);
	public static final ConfigParamsMapper CONFIG_PARAMS_MAPPER = Mappers.getMapper(ConfigParamsMapper.class);
	public static final DomainReferenceMapper DOMAIN_REFERENCE_MAPPER = Mappers.getMapper(DomainReferenceMapper.class);
	public static final WorkSessionElementMapper WORK_SESSION_ELEMENT_MAPPER = Mappers.getMapper(WorkSessionElementMapper.class);
	public static final ExpParameterDtoMapper EXP_PARAMETER_DTO_MAPPER = Mappers.getMapper(ExpParameterDtoMapper.class);
	public static final InputLevelMapper INPUT_LEVEL_MAPPER = Mappers.getMapper(InputLevelMapper.class);
	public static final OuputLevelMapper OUPUT_LEVEL_MAPPER = Mappers.getMapper(OuputLevelMapper.class);

	private MappersProvider() {
		// Throwing here also blocks instantiation through reflection, not just through the private
		// constructor.
		throw new UnsupportedOperationException();
	}
}
