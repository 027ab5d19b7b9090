/*
 * Base mapping for entities that record who created and last modified them and when; JPA lifecycle
 * callbacks fill the four audit columns before each insert and update.
 */
package io.oblevik.core.domain.mp;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.utils.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@MappedSuperclass
public abstract class IdentifiableChangeMarker extends BaseEntity {

    @Column(nullable = false)
    private Date createdDate;
    @Column
    private String createdBy;
    @Column(nullable = false)
    private Date modifiedDate;
    @Column
    private String modifiedBy;

    /**
     * Calls onUpdate at the end so a new row also gets modifiedDate and modifiedBy, which the
     * non-null modifiedDate column requires.
     */
    @PrePersist
    public void onCreate() {
        createdDate = new Date();
        createdBy = LoginHelper.getCurrentUserName();
        onUpdate();
    }

    @PreUpdate
    public void onUpdate() {
        // On the first persist modifiedDate is still null unless a caller set it, so
        // DateUtil.touch receives null there.
        modifiedDate = DateUtil.touch(modifiedDate);
        modifiedBy = LoginHelper.getCurrentUserName();
    }
}
