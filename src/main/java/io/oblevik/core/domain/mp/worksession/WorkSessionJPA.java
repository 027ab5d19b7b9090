/*
 * A user's work session: its status, dates, owner, description and the changed elements it owns.
 * addElement links an element both ways and bumps lastUpdate through touch(); removeElement drops
 * one from the list, and with orphan removal the provider deletes its row on flush. Each find
 * method scans the in-memory list in order and returns the first match or null, so calling one
 * loads the lazy element collection.
 */
package io.oblevik.core.domain.mp.worksession;

import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.utils.HprDate;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.NumericBooleanConverter;
import org.hibernate.type.SqlTypes;

@Entity(name="WorkSession")
@Getter
@Setter
public class WorkSessionJPA {

	@Id
	@SequenceGenerator(name = "worksessionjpa_id_generator", sequenceName = "SEQ_WORK_SESSION")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionjpa_id_generator")
	private Integer id;

	private static final int NAME_LENGTH = 512;

	@Column
	@JdbcTypeCode(SqlTypes.VARCHAR)
	@Enumerated(EnumType.STRING)
	private WorkSessionStatus status;

	@Column(nullable = false)
	private Date startDate;

	@Column
	private Date endDate;

	@Column
	private Date expiryDate;

	@Column(nullable = false)
	private Date lastUpdate;

	@Column(length = NAME_LENGTH)
	private String userName;

	@Column(length = NAME_LENGTH)
	private String description;
	
	/**
	 * Stored as a numeric 0 or 1 column through NumericBooleanConverter.
	 */
	@Convert(converter = NumericBooleanConverter.class)
	private boolean remoteSession;
	
	/**
	 * The element side owns the foreign key (mappedBy), so an element placed in this list without
	 * setWorkSession is not linked; addElement does both, and cascade ALL persists new elements
	 * with the session.
	 */
	@OneToMany(mappedBy="workSession", fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, orphanRemoval = true)
	private List<WorkSessionElementJPA> elements = new ArrayList<WorkSessionElementJPA>();

	public WorkSessionJPA() { }

	/**
	 * lastUpdate is replaced by whatever DateUtil.touch returns for its previous value.
	 */
	public void touch() {
		lastUpdate = DateUtil.touch(lastUpdate);
	}

	/**
	 * Removes the first element matching both type and elementId. An empty operations set accepts
	 * any operation; otherwise the element's operation must be in the set, else an exception is
	 * thrown and the list is left as it was. Returns the removed element, or null if none matched;
	 * a null elementId is unboxed for == and throws NullPointerException once an element of that
	 * type is reached.
	 */
	public WorkSessionElementJPA removeElement(Integer elementId, MpElementType type, Set<MpOperation> operations) {
		for (Iterator<WorkSessionElementJPA> it = elements.iterator(); it.hasNext(); ) {
			WorkSessionElementJPA element = it.next();
			if (element.getType() == type && element.getElementId() == elementId) {
				if (!operations.isEmpty() && !operations.contains(element.getOperation())) {
					throw new OblevikRuntimeException("operation not matched, allowed: " + operations + ", current:" + element.getOperation());
				}
				it.remove();
				return element;
			}
		}
		return null;
	}

	/**
	 * Returns the groupId of the first element with this type and code that has one, passing over
	 * matches without a group; StringUtils.equals treats two nulls as equal, so a null code
	 * matches elements without a code.
	 */
	public Integer findOtherInGroup(MpElementType type, String code) {
		for (WorkSessionElementJPA e : elements) {
			if (e.getType() == type && StringUtils.equals(e.getCode(), code) && e.getGroupId() != null) {
				return e.getGroupId();
			}
		}
		return null;
	}

	public WorkSessionElementJPA findElement(String code, MpElementType type) {
		for (WorkSessionElementJPA e : elements) {
			if (e.getType() == type && StringUtils.equals(e.getCode(), code)) {
				return e;
			}
		}
		return null;
	}

	public WorkSessionElementJPA findElement(MpElementType type, int elementId) {
		for (WorkSessionElementJPA e : elements) {
			if (e.getType() == type && e.getElementId() == elementId) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Elements without a baseElementId never match, because baseElementIdEquals returns false for
	 * them.
	 */
	public WorkSessionElementJPA findElementByBaseElementId(MpElementType type, int baseElementId) {
		return elements.stream().filter(element -> element.getType() == type && element.baseElementIdEquals(baseElementId)).findFirst().orElse(null);
	}

	/**
	 * Region versions are compared by id through eq: a null regionVersionId matches only elements
	 * without a region version, e.g. (null, none) true, (3, none) false, (3, id 3) true.
	 */
	public WorkSessionElementJPA findElement(MpElementType type, String code, Integer regionVersionId) {
		for (WorkSessionElementJPA e : elements) {
			if (e.getType() == type && StringUtils.equals(e.getCode(), code) && eq(regionVersionId, e.getRegionVersion() == null ? null : e.getRegionVersion().getId())) {
				return e;
			}
		}
		return null;
	}

	private boolean eq(Integer left, Integer right) {
		if (left != null) {
			return left.equals(right);
		} else {
			return right == null;
		}
	}

	/**
	 * The back-reference is set after adding so the owning side holds the foreign key when
	 * flushed; touch() then records the change.
	 */
	public void addElement(WorkSessionElementJPA e) {
		elements.add(e);
		e.setWorkSession(this);
		touch();
	}

	/**
	 * A null expiryDate means the session never expires.
	 */
	public boolean isExpired() {
		return expiryDate != null && expiryDate.before(new Date());
	}

	public boolean isRejected() {
		return status.equals(WorkSessionStatus.REJECTED);
	}

	@Override
	public String toString() {
		return "WorkSession[id=" + id
				+ ", status=" + status
				+ ", user=" + userName
				+ ", elements=" + (elements != null ? elements.size() : 0)
				+ ", last=" + HprDate.formatTimestamp(lastUpdate)
				+ "]";
	}

}
