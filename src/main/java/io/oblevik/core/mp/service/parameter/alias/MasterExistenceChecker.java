/*
 * Answers whether a master parameter with a given name exists by choosing one of four repository
 * queries from two inputs. A negative work-session id selects the isHeadMasterPresent queries, and
 * any other id selects the session-aware ones. A null region version selects the variant that
 * takes no region version; otherwise the version is converted to its model before the query.
 */
package io.oblevik.core.mp.service.parameter.alias;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.service.converter.RegionVersionConverter;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class MasterExistenceChecker {

    private final ParameterRepository parameterRepository;

    private final WorkSessionService workSessionService;

    /**
     * Created directly with new, so this converter is not obtained from the Spring context.
     */
    private final RegionVersionConverter converter = new RegionVersionConverter();

    public boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersion) {
        log.debug("checking master:{} existence in region version:{}", masterName, regionVersion);
        int sessionId = workSessionService.getWorkSessionId();
        // Example: session id -1 with no region version calls isHeadMasterPresent(masterName),
        // while session id 5 with a region version converts it and calls the three-argument
        // session query.
        if (sessionId < 0) {
            if (regionVersion == null) {
                return parameterRepository.isHeadMasterPresent(masterName);
            }
            return parameterRepository.isHeadMasterPresent(masterName, convertRegionVersionDtoToModel(regionVersion));
        } else {
            if (regionVersion == null) {
                return parameterRepository.isMasterPresentConsiderSession(masterName, sessionId);
            }
            return parameterRepository.isMasterPresentConsiderSession(masterName, convertRegionVersionDtoToModel(regionVersion), sessionId);
        }
    }

    private RegionVersion convertRegionVersionDtoToModel(RegionVersionDto regionVersionDto) {
        return Objects.isNull(regionVersionDto)? null: converter.toModel(regionVersionDto);
    }

}
