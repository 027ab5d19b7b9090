/*
 * JPA entity defining one attribute of a DomainType: its data type, code, name, display order,
 * group and default reference. Element values for it are DomainElementAttribute rows reachable
 * through a cascaded but unexposed list. Archiving renames the code with a timestamp suffix and
 * sets the archive flag, as DomainType does.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.core.domain.mp.IdentifiableChangeMarker;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.Size;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.NumericBooleanConverter;

@Getter
@Setter
@Entity
public class DomainTypeAttribute extends IdentifiableChangeMarker {

    private static final int MAX_GROUP_LENGTH = 100;
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domaintypeattribute_id_generator", sequenceName = "SEQ_DOMAIN_TYPE_ATTRIBUTE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domaintypeattribute_id_generator")
    private int id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainType type;

    /**
     * Stored as the DtaType constant name in a VARCHAR column.
     */
    @Column(nullable = false)
    @JdbcTypeCode(Types.VARCHAR)
    @Enumerated(EnumType.STRING)
    private DtaType attrtype;

    /**
     * Doubled column length leaves room for the "_" plus epoch-millisecond suffix that archive()
     * adds to a 100-character code.
     */
    @Column(length = MAX_CODE_LENGTH * 2, nullable = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    /**
     * Position of the attribute among its type's attributes; a primitive int, so an unset value is
     * 0.
     */
    @Column(nullable = false)
    private int attrOrder;

    @Column
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType defaultRefType;

    @Column
    private String defaultRefName;

    @Column(length = MAX_GROUP_LENGTH)
    private String groupName;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    /**
     * Position of the group; like attrOrder, defaults to 0.
     */
    @Column(nullable = false)
    private int groupOrder;

    @Column
    private String description;

    /**
     * Lombok accessors are suppressed, so the list is not exposed; CascadeType.ALL still carries
     * persist, merge and remove from this attribute to its element values.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @OneToMany(mappedBy = "typeAttribute", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<DomainElementAttribute> values = new ArrayList<>();

    /** Marks the attribute archived and frees its code by appending a timestamp. */
    public void archive() {
        this.code = code + "_" + new Date().getTime();
        this.archive = true;
    }

}
