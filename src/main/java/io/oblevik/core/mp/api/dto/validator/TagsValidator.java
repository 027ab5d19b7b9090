/*
 * Checks a TagDto against the existing tags given at construction. A tag passes only if some
 * existing tag has the same name ignoring case, the same active and access-control flags, and a
 * compatible description. A tag with no match is rejected on the categories field with its name as
 * the error code. getMessage joins the codes.
 */
package io.oblevik.core.mp.api.dto.validator;

import io.oblevik.core.mp.api.dto.category.TagDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

public class TagsValidator implements Validator {

  private List<TagDto> existingTags;

  public TagsValidator(List<TagDto> allExistingTags) {
    this.existingTags = allExistingTags;
  }

  @Override
  public boolean supports(Class<?> aClass) {
    return TagDto.class.equals(aClass);
  }


  @Override
  public void validate(Object o, Errors errors) {
    TagDto tag = (TagDto) o;

    if (!containsGivenTag(tag)) {
      errors.rejectValue("categories", tag.getName());
    }
  }


  public String getMessage(Errors errors) {
    StringBuilder message = new StringBuilder();
    for (FieldError error : errors.getFieldErrors()) {
      // Unlike the level validators, repeated codes are kept in the joined message.
      if (message.length() > 0) {
        message.append(",");
      }
      message.append(error.getCode());
    }
    return message.toString();
  }

  private boolean containsGivenTag(TagDto tag) {
    return existingTags.stream().anyMatch(existingTag -> compareTagsWithNameCaseInsensitive(existingTag, tag));
  }

  private boolean compareTagsWithNameCaseInsensitive(TagDto existingTag, TagDto tag) {
    return existingTag.getName().equalsIgnoreCase(tag.getName()) &&
        existingTag.isActive() == tag.isActive() &&
        existingTag.isAccessControl() == tag.isAccessControl() &&
        checkIfDescriptionsAreNotEmptyAndCompareThem(existingTag, tag);

  }

  /**
   * Descriptions count as matching when either one is blank; otherwise they must be equal,
   * case-sensitive. So "" matches "x", but "x" does not match "X".
   */
  private boolean checkIfDescriptionsAreNotEmptyAndCompareThem(TagDto existingTag, TagDto tag) {
    return StringUtils.isBlank(existingTag.getDescription()) ||
        StringUtils.isBlank(tag.getDescription()) ||
        existingTag.getDescription().equals(tag.getDescription());
  }
}
