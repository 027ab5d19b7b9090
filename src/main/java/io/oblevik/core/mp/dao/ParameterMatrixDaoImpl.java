/*
 * Reads and edits the rows (ParameterEntry) of one parameter's matrix through JPA. count and the
 * filtered truncate build a JPQL string that starts by restricting rows to the parameter id and
 * then appends the clause returned by filterQueryBuilder, while a JpaBinder collects the named
 * values that are bound after the query is created. updateCell and deleteRow both go through
 * findAndCheckEntry, which loads the row and rejects it when it belongs to another parameter. Cell
 * edits change the managed entity, so the database sees them when the persistence context is
 * flushed or committed.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.domain.mp.ExternalStorage;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.es.ExternalStorageRepository;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.dao.query.MatrixFilterQueryBuilder;
import io.oblevik.core.mp.dao.util.binder.JpaBinder;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see io.oblevik.core.mp.dao.ParameterMatrixDao
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ParameterMatrixDaoImpl implements ParameterMatrixDao {

	private final EntityManager entityManger;
	private final ParameterEntryRepository parameterEntryRepository;
	private final ParameterJdbcDao parameterJdbcDao;
	private final MatrixFilterQueryBuilder filterQueryBuilder;
	private final ExternalStorageRepository externalStorageRepository;
	
	
	@Override
	public int count(int paramId, MatrixFilter filter, boolean like) {
		long t = System.currentTimeMillis();
		JpaBinder binder = new JpaBinder();
		StringBuilder stmt = new StringBuilder();
		stmt.append("select count(*) from ParameterEntry pe where pe.parameter.id = :pid");
		binder.set("pid", paramId);
		// The filter builder adds its own named values to the same binder, so the binder holds pid
		// and every filter value before bind is called below.
		stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, like));
		String queryStmt = stmt.toString();
		log.trace("count query: \n{}", queryStmt);
		TypedQuery<Number> query = entityManger.createQuery(queryStmt, Number.class);
		// Binding has to follow createQuery, because the binder writes its collected names and
		// values onto this query object.
		binder.bind(query);
		// The count comes back as a Number and is narrowed to int here.
		int cnt = query.getSingleResult().intValue();
		log.debug("leave count, pid={}, cnt={}, time={}, filter={}", paramId, cnt, System.currentTimeMillis() - t, filter);
		return cnt;
	}


	@Override
	public List<String> findLevelValues(int paramId, int levelNo) {
		// The level column is picked by formatting levelNo into the property name. For example,
		// levelNo 3 selects and orders by pe.level3, which gives the distinct values of that
		// column sorted.
		String hql = String.format(" select distinct pe.level%s from ParameterEntry pe where pe.parameter.id = :pid order by pe.level%s", levelNo, levelNo);
		return entityManger.createQuery(hql, String.class).setParameter("pid", paramId).getResultList();
	}
	
	
	@Override
	@Transactional
	public void updateCell(int pid, int paramEntryId, int levelNo, String value, ParameterDto param) {
		ParameterEntry pe = findAndCheckEntry(pid, paramEntryId);
		// levelNo is 1-based, while isExternalLevel and the level arrays are 0-based. The null
		// check means that without a ParameterDto every level is handled as an inline level.
		boolean externalStorage = param != null && param.isExternalLevel(levelNo - 1);
		
		String[] cellValues = pe.getLevelValues();
		if(externalStorage) {
			// For an external level, the row's current values are read through parameterJdbcDao
			// instead of being taken from the entity, so the hash below is computed from those
			// values.
			cellValues = parameterJdbcDao.readParameterEntry(paramEntryId, param);
		} 
			
		int levelIx = levelNo - 1;
		// The previous stored value is captured before the array is changed, and is used only for
		// the log line.
		String prev = pe.getLevelValue(levelIx);
		cellValues[levelIx] = value;
		// The hash is computed from the whole row with the new value in place, before an external
		// value is swapped for its reference. For example, "abc" written to an external level is
		// hashed as "abc" even though the cell then stores "@" plus the ExternalStorage id.
		String sha1 = new ParameterEntry(cellValues).generateSha1();
		
		if(externalStorage) {
			ExternalStorage ext = new ExternalStorage(value);
			externalStorageRepository.persist(ext);
			// The stored reference is built from the id of the ExternalStorage record that was
			// persisted just above.
			value = "@" + ext.getId();  
		}
		
		log.debug("changing level[no={}] from {} to {}", levelNo, prev, value);
		
		pe.setLevelValue(levelIx, value);		
		pe.setSha1Code(sha1);
		// Besides the cell and its hash, the owning parameter is touched in the same transaction.
		pe.getParameter().touch();
	}
	

	/**
	 * Throws OblevikException when no row has this id or when the row's parameter id differs from
	 * pid. Callers that edit or delete rows rely on this check.
	 */
	@Override
	@Transactional
	public ParameterEntry findAndCheckEntry(int pid, int paramEntryId) {
		ParameterEntry pe = entityManger.find(ParameterEntry.class, paramEntryId);
		if(pe == null) {
			throw new OblevikException(String.format("Matrix row (ParameterEntry#%d) does not exist", paramEntryId));
		}
		if(pe.getParameter().getId() != pid) {
			throw new OblevikException(
				String.format("Trying to update matrix row from different parameter: pe.id=%d, pe.p.id=%d, pid=%d", paramEntryId, pe.getParameter().getId(), pid)	
			);
		}
		return pe;
	}

	
	@Override
	public void deleteRow(int pid, int paramEntryId) {
		// The ownership check runs before the remove, so a row id from another parameter fails
		// instead of being deleted.
		ParameterEntry pe = findAndCheckEntry(pid, paramEntryId);
		entityManger.remove(pe);
	}

	
	@Override
	public void truncate(int pid) {
		// Loads the Parameter by id and hands it to the repository's truncate.
		parameterEntryRepository.truncate(entityManger.find(Parameter.class, pid));
	}


	/**
	 * Deletes the parameter's rows that match the filter in one bulk JPQL delete, with like passed
	 * as false to the filter builder. Because it is a bulk operation, entities that are already
	 * loaded in the persistence context are not updated by it.
	 */
	@Override
	public void truncate(int paramId, MatrixFilter filter) {

		log.debug("enter find, paramId={}, filter={}", paramId, filter);
		long t = System.currentTimeMillis();
		JpaBinder binder = new JpaBinder();
		StringBuilder stmt = new StringBuilder();
		stmt.append("delete from ParameterEntry pe where pe.parameter.id = :pid");
		
		binder.set("pid", paramId);
		stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, false));
		String queryStmt = stmt.toString();
		log.debug("find query: \n{}", queryStmt); 
		Query query = entityManger.createQuery(queryStmt);
		binder.bind(query);
		// Failures are logged and passed on to the caller.
		try {
			// The number of deleted rows that executeUpdate returns is not used.
			query.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		log.debug("leave find, time={}", System.currentTimeMillis() - t);
		
	}

	@Override
	public void flush() {
		// Forces pending entity changes, such as those made by updateCell or deleteRow, to be
		// written to the database now.
		entityManger.flush();
	}


}
