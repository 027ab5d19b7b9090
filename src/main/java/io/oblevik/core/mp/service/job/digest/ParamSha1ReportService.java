/*
 * Checks each parameter entry's stored sha1 by regenerating it and comparing, and counts correct
 * and incorrect entries per parameter id in a Sha1Report. verifySha1Values only counts and then
 * builds a summary. repairSha1Values also queues each wrong entry for a database update, in
 * batches of 1000. Both stream entries through readFullEntries and log progress every 5 percent of
 * the count from the sha1 DAO.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.service.job.config.ProgressLogger;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ParamSha1ReportService {
	
	private ParamSha1Dao digestDao;
	private ParameterJdbcDao dao;
	
	public ParamSha1ReportService(ParamSha1Dao digestDao, ParameterJdbcDao dao) {
		this.digestDao = digestDao;
		this.dao = dao;
	}
	
	public Sha1Report verifySha1Values() {
		int total = digestDao.countAllEntries();
		log.debug( "found {} entries to verify", total );

		ProgressLogger progress = new ProgressLogger( total, 5.0 );
		Sha1Report report = scanEntries( progress );
		progress.finished();
		report.makeSummary();
		return report;
	}
	
	public Sha1Report repairSha1Values() {
		Sha1Report report = new Sha1Report();
		
		int total = digestDao.countAllEntries();
		log.debug( "found {} entries to verify", total );

		final int bufferSize = 1000;
		ProgressLogger progress = new ProgressLogger( total, 5.0 );
		List<UpdateSha1Request> buffer = new ArrayList<>( bufferSize );
		
		dao.readFullEntries( entries->{
			for ( ParameterEntry pe : entries ) {
				boolean correct = hasCorrectSha1( pe );
				if ( correct ) {
					report.getParamReport( pe.getPid() ).foundCorrect();
				} else {
					report.getParamReport( pe.getPid() ).foundIncorrect();
					// After hasCorrectSha1 the entry already carries the regenerated code, so the
					// request writes the recomputed value, not the stored one.
					buffer.add( new UpdateSha1Request(pe.getId(), pe.getSha1Code() ) );
				}

				if ( buffer.size() >= bufferSize ) {
					flushSha1Buffer(buffer);
				}
				
				progress.markDone( 1 );
			}
		});
		
		// Writes whatever remains below 1000 after the stream ends. An empty buffer makes no
		// database call.
		flushSha1Buffer(buffer);
		progress.finished();
		return report;
	}

	private void flushSha1Buffer(List<UpdateSha1Request> buffer) {
		digestDao.updateSha1Values( buffer );
		buffer.clear();
	}

	private Sha1Report scanEntries( ProgressLogger progress ) {
		Sha1Report report = new Sha1Report();
		dao.readFullEntries( buffer->{
			for ( ParameterEntry pe : buffer ) {
				Sha1ParamReport paramReport = report.getParamReport( pe.getPid() );
				boolean correct = hasCorrectSha1( pe );
				if ( correct ) {
					paramReport.foundCorrect();
				} else {
					paramReport.foundIncorrect();
				}
				progress.markDone( 1 );
			}
		});
		return report;
	}

	private boolean hasCorrectSha1(ParameterEntry pe) {
		String sha1 = pe.getSha1Code();
		// generateSha1 overwrites the entry's code in place, so the old value must be read first.
		// The repair pass relies on this side effect.
		pe.generateSha1();
		return pe.getSha1Code().equals( sha1 );
	}

}
