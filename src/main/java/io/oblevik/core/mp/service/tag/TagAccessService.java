/*
 * Contract for tag-based access checks on parameters, functions and domain elements. Read and
 * write checks take either a raw tag collection or a whole element. They apply to the current
 * user, or to a user named by login. The methods named getUserMissing... do not return a yes/no
 * answer: they return the tags that block a write.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TagAccessService {

    //read par
    boolean checkParReadRight(Collection<TagDto> tags);

    boolean checkParReadRight(ParameterDto parameter);

    boolean checkParReadRight(String userLogin, ParameterDto parameter);

    //read fun
    boolean checkFunReadRight(FunctionDto function);

    boolean checkFunReadRight(String userLogin, FunctionDto function);


    //write par
    boolean checkParWriteRight(Collection<TagDto> tags);

    boolean checkParWriteRight(ParameterDto parameter);

    /**
     * The checkParRight and checkFunRight variants exist next to the explicit read and write
     * checks, so callers should check which right an implementation actually tests.
     */
    boolean checkParRight(Collection<TagDto> tags);

    boolean checkParRight(ParameterDto parameter);

    boolean checkParRight(String userLogin, ParameterDto parameter);

    boolean checkFunRight(String userLogin, FunctionDto function);

    /**
     * Returns tags rather than a boolean, so a caller can report which tags stop the change.
     */
    Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter);

    Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter);

    Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function);

    Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function);

    /**
     * Returns the raw right codes of the current user for write access.
     */
    Set<String> getCurrentUserAllWriteTags();

    boolean checkFunWriteRight(FunctionDto function);

    boolean checkRuleElementACTagWriteRight(Collection<TagDto> tags);

    boolean checkDomainElementWriteRight(List<TagDto> tagDtoList);

    boolean checkDomainElementReadRight(DomainElementDto domainElementDto);

    boolean checkDomainElementReadRight(Collection<TagDto> tags);

}
