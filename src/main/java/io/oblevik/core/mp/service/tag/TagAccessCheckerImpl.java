/*
 * Answers per-profile switches by loading the profile by its code and reading one flag from its
 * configuration. All three public checks share one path: look up the profile, refuse if it is
 * absent or has no default tag, and otherwise apply the caller's predicate. As a result, a profile
 * without a configuration or with a blank default tag reports false for every switch, whatever its
 * flags say.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.dao.domain.DomainProfileDao;
import io.oblevik.core.domain.DomainProfile;

import java.util.Optional;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TagAccessCheckerImpl implements TagAccessChecker {

	private final DomainProfileDao domainProfileDao;

	@Override
	public boolean canFilterParametersByTagInProfile(String profile) {
		return getProfileConfigurationAttributes(profile,
				domainProfile -> domainProfile.getProfileConfiguration().isShouldFilterParameters());
	}

	@Override
	public boolean canFilterFunctionsByTagInProfile(String profile) {
		return getProfileConfigurationAttributes(profile,
				domainProfile -> domainProfile.getProfileConfiguration().isShouldFilterFunctions());
	}

	@Override
	public boolean canUseTagForNewParameterInProfile(String profile) {
		return getProfileConfigurationAttributes(profile,domainProfile -> domainProfile.getProfileConfiguration().isAddTagAutomaticallyToNewParameters());
	}

	/**
	 * An unknown profile code yields an empty Optional and therefore false, so callers never have
	 * to handle a missing profile.
	 */
	private Boolean getProfileConfigurationAttributes(String profile, Predicate<DomainProfile> profileConfigurationPredicate) {
		Optional<DomainProfile> optionalDomainProfile = domainProfileDao.findByCodeWithDetails(profile);
		return optionalDomainProfile.map(domainProfile -> shouldFilterParameters(domainProfile, profileConfigurationPredicate)).orElse(false);
	}

	private Boolean shouldFilterParameters(DomainProfile domainProfile, Predicate<DomainProfile> profilePredicate) {
		// This guard has to run before the predicate, because each predicate reads
		// getProfileConfiguration() without checking it for null.
		if (isDefaultTagNotDefined(domainProfile)) {
			return false;
		}
		return profilePredicate.test(domainProfile);
	}

	private boolean isDefaultTagNotDefined(DomainProfile domainProfile) {
		// Null, empty and whitespace-only default tags all count as not defined, following
		// StringUtils.isBlank.
		return domainProfile.getProfileConfiguration() == null ||
				StringUtils.isBlank(domainProfile.getProfileConfiguration().getDefaultTag());
	}
}
