/*
 * One element changed within a work session: its code and id, its MpElementType, the MpOperation
 * applied, timestamps and an optional region version. Each row must belong to a WorkSessionJPA
 * (optional = false); WorkSessionJPA.addElement sets that back-reference, and its finder methods
 * match elements by type together with code, elementId, baseElementId or region version. Rows can
 * share a groupId, which has a non-unique index for lookups by group.
 */
package io.oblevik.core.domain.mp.worksession;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity(name="WorkSessionElement")
@Table(indexes = { @Index(name = "ELEMENT_BY_GROUP", columnList = "groupId", unique = false) })
@NoArgsConstructor
@Setter
@Getter
@ToString
public class WorkSessionElementJPA {
	
	@Id
	@SequenceGenerator(name = "worksessionelementjpa_id_generator", sequenceName = "SEQ_WORK_SESSION_ELEMENT")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionelementjpa_id_generator")
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private WorkSessionJPA workSession;
	
	@Column
	private String code;
	
	// Primitive int, so an element built with the no-argument constructor has elementId 0 until
	// set.
	@Column
	private int elementId;
	
	@Column
	@Enumerated(EnumType.STRING)
	private MpElementType type;
	
	@Column(nullable = false)
	private Date createDate;

	@Column(nullable = false)
	private Date operationDate;

	@Column
	@Enumerated(EnumType.STRING)
	private MpOperation operation;
	
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@JoinColumn(name = "regionversionid_id")
	private RegionVersion regionVersion;
	
	@Column
	private Integer baseElementId;
	
	@Column
	private Integer groupId;

	@Column(name = "profile_code")
	private String profileCode;

	// Sets createDate and operationDate to the current time; workSession, baseElementId, groupId
	// and profileCode stay null until set, and the session must be assigned before insert.
	public WorkSessionElementJPA(String code, int elementId, MpElementType type, MpOperation operation, RegionVersion regionVersion) {
		this.code = code;
		this.elementId = elementId;
		this.type = type;
		this.operation = operation;
		this.createDate = new Date();
		this.operationDate = new Date();
		this.regionVersion = regionVersion;
	}

	// Returns false whenever this element has no baseElementId, even for a null argument;
	// otherwise Integer.equals decides, so 5 vs 5 is true and 5 vs null is false.
	public boolean baseElementIdEquals(Integer baseElementId) {
		return this.baseElementId != null && this.baseElementId.equals(baseElementId);
	}

}
