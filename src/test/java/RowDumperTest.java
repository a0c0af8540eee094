import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

/**
 * RowDumper's connection settings (URL, driver, user, query) are hidden strings: it gets as far as asking JDBC for a connection to the
 * empty URL, which no driver accepts.
 */
public class RowDumperTest
{
	@Test
	public void reachesTheConnectionWithTheHiddenUrl() throws Exception
	{
		try
		{
			RowDumper.main(new String[0]);
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("No suitable driver"));
			return;
		}
		throw new AssertionError("RowDumper connected without a URL");
	}
}
