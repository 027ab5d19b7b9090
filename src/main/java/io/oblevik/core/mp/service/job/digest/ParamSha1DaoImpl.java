/*
 * JDBC implementation of the sha1 DAO over the data source qualified as dataSource. Each SQL
 * string is passed through the registry's dialect template before it runs. Counting joins
 * parameters to their entries, and updates go out as one JDBC batch.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

@Component
public class ParamSha1DaoImpl extends JdbcDaoSupport implements ParamSha1Dao {

	private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

	@Autowired
	public ParamSha1DaoImpl (@Qualifier("dataSource") DataSource dataSource) {
		setDataSource(dataSource);
	}
	
	@Override
	public int countAllEntries() {
		// Counts only entries whose parameter has the archive flag false. The @ and $ forms are
		// processed by dialect.parse before execution.
		String sql = dialect.parse( " select count(1) from @parameter p " +
				"inner join @parameterentry pe on pe.parameter_id = p.id " +
				"where p.$archive=false" );
		return getJdbcTemplate().queryForObject( sql, Integer.class );
	}
	
	@Override
	public void updateSha1Values( final List<UpdateSha1Request> buffer ) {
		// An empty buffer returns before any statement is prepared.
		if ( buffer.isEmpty() ) return;
		getJdbcTemplate().batchUpdate(
				dialect.parse( "update @parameterentry set sha1code = ? where id = ?" ),
				new BatchPreparedStatementSetter() {
					@Override
					public void setValues( PreparedStatement ps, int i ) throws SQLException {
						// Row i of the batch binds the i-th request's sha1 to the first
						// placeholder and its entry id to the second. getBatchSize makes the batch
						// cover every buffered request.
						UpdateSha1Request request = buffer.get( i );
						ps.setString( 1, request.getSha1() );
						ps.setInt( 2, request.getParamEntryId() );
					}
					@Override
					public int getBatchSize() {
						return buffer.size();
					}
		});
	}
}
