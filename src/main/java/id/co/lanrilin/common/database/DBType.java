/*
 * Maps numeric database codes to their kinds.
 */
package id.co.lanrilin.common.database;

/**
 * The database of a module's pool, by its code in CDC_SMC_DBTYPE.
 */
public enum DBType
{
	ORACLE(1), MYSQL(2), POSTGRESQL(3);

	private final int mCode;

	DBType(int pCode)
	{
		mCode = pCode;
	}

	/**
	 * A linear search over the three constants. parseCode(3) gives POSTGRESQL; a code such as 4
	 * throws IllegalArgumentException.
	 */
	public static DBType parseCode(int pCode)
	{
		for (DBType tType : values())
		{
			if (tType.mCode == pCode)
			{
				return tType;
			}
		}
		throw new IllegalArgumentException("Unknown database type code " + pCode);
	}
}
