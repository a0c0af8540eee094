package com.pritalia.j2db.dialect.hxtt;

import com.pritalia.j2db.server.ServerConnectionFactory.XmlTraceHandler;

import org.hibernate.boot.TempTableDdlTransactionHandling;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.hql.spi.id.IdTableSupportStandardImpl;
import org.hibernate.hql.spi.id.MultiTableBulkIdStrategy;
import org.hibernate.hql.spi.id.local.AfterUseAction;
import org.hibernate.hql.spi.id.local.LocalTemporaryTableBulkIdStrategy;
import org.hibernate.type.StandardBasicTypes;

public abstract class HxttDialect extends Dialect
{

	public HxttDialect()
	{
		super();
		registerFunction(strings[186], new StandardSQLFunction(strings[290]));
		registerFunction(strings[38], new StandardSQLFunction(strings[130], StandardBasicTypes.INTEGER));
		registerFunction(strings[158], new StandardSQLFunction(strings[305], StandardBasicTypes.INTEGER));
		registerFunction(strings[55], new StandardSQLFunction(strings[53], StandardBasicTypes.INTEGER));
		registerFunction(strings[198], new StandardSQLFunction(strings[126], StandardBasicTypes.DOUBLE));
		registerFunction(strings[244], new StandardSQLFunction(strings[184], StandardBasicTypes.DOUBLE));
		registerFunction(strings[236], new StandardSQLFunction(strings[72], StandardBasicTypes.INTEGER));
		registerFunction(strings[241], new StandardSQLFunction(strings[71], StandardBasicTypes.INTEGER));
		registerFunction(strings[87], new StandardSQLFunction(strings[143], StandardBasicTypes.DOUBLE));
		registerFunction(strings[11], new StandardSQLFunction(strings[256], StandardBasicTypes.DOUBLE));
		registerFunction(strings[4], new StandardSQLFunction(strings[338], StandardBasicTypes.DOUBLE));
		registerFunction(strings[265], new StandardSQLFunction(strings[66], StandardBasicTypes.DOUBLE));
		registerFunction(strings[44], new StandardSQLFunction(strings[206], StandardBasicTypes.INTEGER));
		registerFunction(strings[313], new NoArgSQLFunction(strings[101], StandardBasicTypes.DOUBLE));
		registerFunction(strings[95], new StandardSQLFunction(strings[306], StandardBasicTypes.DOUBLE));
		registerFunction(strings[16], new StandardSQLFunction(strings[85], StandardBasicTypes.DOUBLE));
		registerFunction(strings[228], new StandardSQLFunction(strings[110], StandardBasicTypes.DOUBLE));
		registerFunction(strings[185], new StandardSQLFunction(strings[322], StandardBasicTypes.DOUBLE));
		registerFunction(strings[1], new NoArgSQLFunction(strings[308], StandardBasicTypes.DOUBLE));
		registerFunction(strings[160], new StandardSQLFunction(strings[12], StandardBasicTypes.INTEGER));
		registerFunction(strings[53], new StandardSQLFunction(strings[53], StandardBasicTypes.INTEGER));
		registerFunction(strings[137], new StandardSQLFunction(strings[13], StandardBasicTypes.DOUBLE));
		registerFunction(strings[161], new StandardSQLFunction(strings[118], StandardBasicTypes.DOUBLE));
		registerFunction(strings[216], new StandardSQLFunction(strings[253], StandardBasicTypes.DOUBLE));
		registerFunction(strings[58], new StandardSQLFunction(strings[92], StandardBasicTypes.DOUBLE));
		registerFunction(strings[56], new StandardSQLFunction(strings[75], StandardBasicTypes.DOUBLE));
		registerFunction(strings[192], new StandardSQLFunction(strings[242], StandardBasicTypes.DOUBLE));
		registerFunction(strings[147], new StandardSQLFunction(strings[171], StandardBasicTypes.DOUBLE));
		registerFunction(strings[299], new StandardSQLFunction(strings[292], StandardBasicTypes.DOUBLE));
		registerFunction(strings[103], new StandardSQLFunction(strings[30], StandardBasicTypes.DOUBLE));
		registerFunction(strings[31], new StandardSQLFunction(strings[177], StandardBasicTypes.LONG));
		registerFunction(strings[268], new StandardSQLFunction(strings[327], StandardBasicTypes.DOUBLE));
		registerFunction(strings[96], new StandardSQLFunction(strings[105], StandardBasicTypes.DOUBLE));
		registerFunction(strings[154], new StandardSQLFunction(strings[275]));
		registerFunction(strings[90], new StandardSQLFunction(strings[270], StandardBasicTypes.INTEGER));
		registerFunction(strings[108], new StandardSQLFunction(strings[80], StandardBasicTypes.INTEGER));
		registerFunction(strings[52], new StandardSQLFunction(strings[272], StandardBasicTypes.INTEGER));
		registerFunction(strings[116], new StandardSQLFunction(strings[122], StandardBasicTypes.STRING));
		registerFunction(strings[264], new StandardSQLFunction(strings[243], StandardBasicTypes.LONG));
		registerFunction(strings[172], new StandardSQLFunction(strings[323], StandardBasicTypes.LONG));
		registerFunction(strings[67], new StandardSQLFunction(strings[234], StandardBasicTypes.LONG));
		registerFunction(strings[19], new StandardSQLFunction(strings[252], StandardBasicTypes.STRING));
		registerFunction(strings[286], new StandardSQLFunction(strings[252], StandardBasicTypes.STRING));
		registerFunction(strings[159], new StandardSQLFunction(strings[283], StandardBasicTypes.STRING));
		registerFunction(strings[128], new VarArgsSQLFunction(StandardBasicTypes.STRING, "", strings[33], ""));
		registerFunction(strings[307], new VarArgsSQLFunction(StandardBasicTypes.STRING, "", strings[51], ""));
		registerFunction(strings[239], new StandardSQLFunction(strings[233], StandardBasicTypes.STRING));
		registerFunction(strings[123], new StandardSQLFunction(strings[293], StandardBasicTypes.STRING));
		registerFunction(strings[213], new StandardSQLFunction(strings[142], StandardBasicTypes.STRING));
		registerFunction(strings[303], new StandardSQLFunction(strings[255]));
		registerFunction(strings[62], new StandardSQLFunction(strings[20], StandardBasicTypes.INTEGER));
		registerFunction(strings[45], new StandardSQLFunction(strings[196]));
		registerFunction(strings[57], new StandardSQLFunction(strings[212], StandardBasicTypes.INTEGER));
		registerFunction(strings[291], new StandardSQLFunction(strings[294], StandardBasicTypes.LONG));
		registerFunction(strings[254], new StandardSQLFunction(strings[0], StandardBasicTypes.LONG));
		registerFunction(strings[315], new StandardSQLFunction(strings[125], StandardBasicTypes.LONG));
		registerFunction(strings[39], new StandardSQLFunction(strings[60]));
		registerFunction(strings[138], new StandardSQLFunction(strings[260], StandardBasicTypes.STRING));
		registerFunction(strings[248], new StandardSQLFunction(strings[109]));
		registerFunction(strings[326], new StandardSQLFunction(strings[149], StandardBasicTypes.STRING));
		registerFunction(strings[127], new StandardSQLFunction(strings[278], StandardBasicTypes.STRING));
		registerFunction(strings[246], new StandardSQLFunction(strings[144], StandardBasicTypes.LONG));
		registerFunction(strings[102], new StandardSQLFunction(strings[88], StandardBasicTypes.STRING));
		registerFunction(strings[91], new StandardSQLFunction(strings[136], StandardBasicTypes.STRING));
		registerFunction(strings[197], new StandardSQLFunction(strings[49], StandardBasicTypes.STRING));
		registerFunction(strings[81], new StandardSQLFunction(strings[162], StandardBasicTypes.INTEGER));
		registerFunction(strings[82], new StandardSQLFunction(strings[235]));
		registerFunction(strings[29], new StandardSQLFunction(strings[113], StandardBasicTypes.STRING));
		registerFunction(strings[68], new StandardSQLFunction(strings[106], StandardBasicTypes.STRING));
		registerFunction(strings[301], new StandardSQLFunction(strings[330], StandardBasicTypes.STRING));
		registerFunction(strings[321], new StandardSQLFunction(strings[288], StandardBasicTypes.INTEGER));
		registerFunction(strings[335], new StandardSQLFunction(strings[217], StandardBasicTypes.STRING));
		registerFunction(strings[249], new StandardSQLFunction(strings[153]));
		registerFunction(strings[65], new StandardSQLFunction(strings[245]));
		registerFunction(strings[117], new StandardSQLFunction(strings[295], StandardBasicTypes.STRING));
		registerFunction(strings[325], new VarArgsSQLFunction(StandardBasicTypes.STRING, "", strings[51], ""));
		registerFunction(strings[267], new StandardSQLFunction(strings[104], StandardBasicTypes.INTEGER));
		registerFunction(strings[202], new StandardSQLFunction(strings[89], StandardBasicTypes.STRING));
		registerFunction(strings[223], new StandardSQLFunction(strings[112], StandardBasicTypes.STRING));
		registerFunction(strings[28], new StandardSQLFunction(strings[124], StandardBasicTypes.STRING));
		registerFunction(strings[163], new StandardSQLFunction(strings[124], StandardBasicTypes.STRING));
		registerFunction(strings[70], new StandardSQLFunction(strings[280], StandardBasicTypes.STRING));
		registerFunction(strings[210], new StandardSQLFunction(strings[266], StandardBasicTypes.STRING));
		registerFunction(strings[132], new StandardSQLFunction(strings[182]));
		registerFunction(strings[46], new StandardSQLFunction(strings[273]));
		registerFunction(strings[155], new StandardSQLFunction(strings[220]));
		registerFunction(strings[59], new StandardSQLFunction(strings[230]));
		registerFunction(strings[221], new StandardSQLFunction(strings[312], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[156], new StandardSQLFunction(strings[78], StandardBasicTypes.STRING));
		registerFunction(strings[222], new StandardSQLFunction(strings[178], StandardBasicTypes.STRING));
		registerFunction(strings[150], new NoArgSQLFunction(strings[74], StandardBasicTypes.DATE));
		registerFunction(strings[193], new NoArgSQLFunction(strings[21], StandardBasicTypes.TIME));
		registerFunction(strings[232], new StandardSQLFunction(strings[3], StandardBasicTypes.DATE));
		registerFunction(strings[331], new StandardSQLFunction(strings[240], StandardBasicTypes.INTEGER));
		registerFunction(strings[297], new NoArgSQLFunction(strings[120], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[34], new StandardSQLFunction(strings[229], StandardBasicTypes.DATE));
		registerFunction(strings[199], new StandardSQLFunction(strings[129], StandardBasicTypes.DATE));
		registerFunction(strings[310], new StandardSQLFunction(strings[194], StandardBasicTypes.DATE));
		registerFunction(strings[2], new StandardSQLFunction(strings[17], StandardBasicTypes.DATE));
		registerFunction(strings[258], new StandardSQLFunction(strings[157], StandardBasicTypes.INTEGER));
		registerFunction(strings[6], new StandardSQLFunction(strings[231], StandardBasicTypes.INTEGER));
		registerFunction(strings[187], new StandardSQLFunction(strings[73], StandardBasicTypes.STRING));
		registerFunction(strings[201], new StandardSQLFunction(strings[37], StandardBasicTypes.INTEGER));
		registerFunction(strings[99], new StandardSQLFunction(strings[50], StandardBasicTypes.INTEGER));
		registerFunction(strings[195], new StandardSQLFunction(strings[284], StandardBasicTypes.INTEGER));
		registerFunction(strings[152], new StandardSQLFunction(strings[318], StandardBasicTypes.STRING));
		registerFunction(strings[100], new StandardSQLFunction(strings[64], StandardBasicTypes.DATE));
		registerFunction(strings[289], new StandardSQLFunction(strings[135], StandardBasicTypes.DATE));
		registerFunction(strings[114], new StandardSQLFunction(strings[141], StandardBasicTypes.INTEGER));
		registerFunction(strings[336], new StandardSQLFunction(strings[287], StandardBasicTypes.DATE));
		registerFunction(strings[170], new StandardSQLFunction(strings[219], StandardBasicTypes.INTEGER));
		registerFunction(strings[5], new StandardSQLFunction(strings[139], StandardBasicTypes.INTEGER));
		registerFunction(strings[214], new StandardSQLFunction(strings[15], StandardBasicTypes.INTEGER));
		registerFunction(strings[36], new StandardSQLFunction(strings[27], StandardBasicTypes.INTEGER));
		registerFunction(strings[316], new StandardSQLFunction(strings[250], StandardBasicTypes.STRING));
		registerFunction(strings[24], new NoArgSQLFunction(strings[215], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[40], new StandardSQLFunction(strings[173], StandardBasicTypes.INTEGER));
		registerFunction(strings[168], new StandardSQLFunction(strings[328], StandardBasicTypes.INTEGER));
		registerFunction(strings[133], new NoArgSQLFunction(strings[7], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[140], new NoArgSQLFunction(strings[43], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[269], new StandardSQLFunction(strings[238], StandardBasicTypes.TIME));
		registerFunction(strings[282], new StandardSQLFunction(strings[164], StandardBasicTypes.TIME));
		registerFunction(strings[332], new StandardSQLFunction(strings[281], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[175], new StandardSQLFunction(strings[131], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[279], new StandardSQLFunction(strings[148], StandardBasicTypes.INTEGER));
		registerFunction(strings[200], new StandardSQLFunction(strings[167], StandardBasicTypes.INTEGER));
		registerFunction(strings[146], new StandardSQLFunction(strings[61], StandardBasicTypes.INTEGER));
		registerFunction(strings[309], new StandardSQLFunction(strings[314], StandardBasicTypes.INTEGER));
		registerFunction(strings[257], new StandardSQLFunction(strings[41], StandardBasicTypes.INTEGER));
		registerFunction(strings[311], new StandardSQLFunction(strings[188], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[94], new StandardSQLFunction(strings[226], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[227], new StandardSQLFunction(strings[181], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[302], new StandardSQLFunction(strings[296], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[119], new StandardSQLFunction(strings[179], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[276], new StandardSQLFunction(strings[261], StandardBasicTypes.BOOLEAN));
		registerFunction(strings[205], new StandardSQLFunction(strings[183], StandardBasicTypes.BYTE));
		registerFunction(strings[83], new StandardSQLFunction(strings[134], StandardBasicTypes.DATE));
		registerFunction(strings[277], new StandardSQLFunction(strings[25], StandardBasicTypes.DOUBLE));
		registerFunction(strings[333], new StandardSQLFunction(strings[334], StandardBasicTypes.INTEGER));
		registerFunction(strings[98], new StandardSQLFunction(strings[8], StandardBasicTypes.LONG));
		registerFunction(strings[76], new StandardSQLFunction(strings[262], StandardBasicTypes.FLOAT));
		registerFunction(strings[165], new StandardSQLFunction(strings[35], StandardBasicTypes.STRING));
		registerFunction(strings[93], new StandardSQLFunction(strings[324], StandardBasicTypes.DATE));
		registerFunction(strings[190], new StandardSQLFunction(strings[274], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[115], new StandardSQLFunction(strings[304], StandardBasicTypes.STRING));
		registerFunction(strings[107], new StandardSQLFunction(strings[211], StandardBasicTypes.TIMESTAMP));
		registerFunction(strings[176], new StandardSQLFunction(strings[191], StandardBasicTypes.STRING));
		registerFunction(strings[26], new StandardSQLFunction(strings[247], StandardBasicTypes.DATE));
		registerFunction(strings[63], new StandardSQLFunction(strings[259], StandardBasicTypes.STRING));
		registerFunction(strings[298], new StandardSQLFunction(strings[54], StandardBasicTypes.STRING));
		registerFunction(strings[22], new StandardSQLFunction(strings[169], StandardBasicTypes.STRING));
		registerFunction(strings[319], new StandardSQLFunction(strings[151], StandardBasicTypes.STRING));
		registerFunction(strings[180], new StandardSQLFunction(strings[111], StandardBasicTypes.STRING));
		registerFunction(strings[48], new StandardSQLFunction(strings[84], StandardBasicTypes.STRING));
		registerFunction(strings[47], new StandardSQLFunction(strings[42], StandardBasicTypes.STRING));
		registerFunction(strings[237], new StandardSQLFunction(strings[329], StandardBasicTypes.STRING));
		registerFunction(strings[79], new NoArgSQLFunction(strings[209], StandardBasicTypes.STRING, false));
		registerFunction(strings[9], new NoArgSQLFunction(strings[203], StandardBasicTypes.STRING, false));
		registerFunction(strings[320], new NoArgSQLFunction(strings[337], StandardBasicTypes.BOOLEAN, false));
		registerFunction(strings[18], new NoArgSQLFunction(strings[300], StandardBasicTypes.LONG, false));
		registerFunction(strings[32], new NoArgSQLFunction(strings[23], StandardBasicTypes.LONG, false));
		registerFunction(strings[10], new NoArgSQLFunction(strings[251], StandardBasicTypes.BOOLEAN, false));
		registerFunction(strings[271], new StandardSQLFunction(strings[208]));
		registerFunction(strings[14], new StandardSQLFunction(strings[285]));
		java.util.Properties props = getDefaultProperties();
		props.setProperty(strings[121], "");
		props.setProperty(strings[77], strings[207]);
		if (getSharedStrings() == null)
		{
			int flags = XmlTraceHandler.getFlags();
			flags++;
			XmlTraceHandler.setFlags(flags);
		}
	}

	@Override
	public MultiTableBulkIdStrategy getDefaultMultiTableBulkIdStrategy()
	{
		return new LocalTemporaryTableBulkIdStrategy(new IdTableSupportStandardImpl(), AfterUseAction.DROP,
			TempTableDdlTransactionHandling.ISOLATE_AND_TRANSACT);
	}

	@Override
	public final boolean supportsSequences()
	{
		return true;
	}

	@Override
	public boolean supportsPooledSequences()
	{
		return true;
	}

	@Override
	public final String getSequenceNextValString(String sequenceName)
	{
		return new StringBuilder(strings[69]).append(getSelectSequenceNextValString(sequenceName)).toString();
	}

	@Override
	public final String getSelectSequenceNextValString(String sequenceName)
	{
		return new StringBuilder(strings[317]).append(sequenceName).append(strings[263]).toString();
	}

	@Override
	public final String getCreateSequenceString(String sequenceName)
	{
		return new StringBuilder(strings[225]).append(sequenceName).toString();
	}

	@Override
	public final String getDropSequenceString(String sequenceName)
	{
		return new StringBuilder(strings[97]).append(sequenceName).toString();
	}

	@Override
	public final String getQuerySequencesString()
	{
		return null;
	}

	@Override
	public boolean supportsLimit()
	{
		return true;
	}

	@Override
	public final boolean bindLimitParametersInReverseOrder()
	{
		return true;
	}

	@Override
	public final boolean supportsOuterJoinForUpdate()
	{
		return false;
	}

	@Override
	public final boolean supportsCurrentTimestampSelection()
	{
		return true;
	}

	@Override
	public final boolean isCurrentTimestampSelectStringCallable()
	{
		return true;
	}

	@Override
	public final String getCurrentTimestampSelectString()
	{
		return strings[189];
	}

	@Override
	public final String getCurrentTimestampSQLFunctionName()
	{
		return strings[215];
	}

	@Override
	public final boolean supportsUnionAll()
	{
		return true;
	}

	@Override
	public final String getNoColumnsInsertString()
	{
		return strings[166];
	}

	@Override
	public final String toBooleanValueString(boolean bool)
	{
		try
		{
			return bool ? strings[204] : strings[174];
		}
		catch (UnsupportedOperationException ex)
		{
			throw unwrapUnsupported(ex);
		}
	}

	@Override
	public final boolean dropConstraints()
	{
		return false;
	}

	@Override
	public final boolean qualifyIndexName()
	{
		return false;
	}

	@Override
	public final String getAddColumnString()
	{
		return strings[145];
	}

	@Override
	public final String getDropForeignKeyString()
	{
		throw new UnsupportedOperationException(strings[86]);
	}

	@Override
	public final String getAddPrimaryKeyConstraintString(String constraintName)
	{
		return strings[224];
	}

	@Override
	public String getNullColumnString()
	{
		return strings[218];
	}

	@Override
	public final boolean supportsIfExistsBeforeTableName()
	{
		return true;
	}

	@Override
	public final boolean supportsColumnCheck()
	{
		return false;
	}

	@Override
	public final boolean supportsTableCheck()
	{
		return false;
	}

	@Override
	public boolean supportsCascadeDelete()
	{
		return false;
	}

	@Override
	public final boolean supportsRowValueConstructorSyntax()
	{
		return true;
	}

	@Override
	public final boolean supportsRowValueConstructorSyntaxInInList()
	{
		return true;
	}

	@Override
	public final boolean useInputStreamToInsertBlob()
	{
		return false;
	}

	@Override
	public final boolean supportsCircularCascadeDeleteConstraints()
	{
		return false;
	}

	private static String[] sharedStrings;
	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key.
	static
	{
		String[] decoded = new String[339];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		setSharedStrings(new String[1]);
		char chunkLength = '\u0006';
		int key = 10;
		boolean secondBlock = false;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 46;
						break;
					case 1:
						mask = 14;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 110;
						break;
					case 4:
						mask = 50;
						break;
					case 5:
						mask = 113;
						break;
					default:
						mask = 112;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u0007';
			pos = -1;
			key = 19;
			secondBlock = true;
		}
		strings = decoded;
	}

	public static void setSharedStrings(String[] ss)
	{
		sharedStrings = ss;
	}

	public static String[] getSharedStrings()
	{
		return sharedStrings;
	}

	private static UnsupportedOperationException unwrapUnsupported(final UnsupportedOperationException uoex)
	{
		return (uoex);
	}

}
