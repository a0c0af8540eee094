package com.pritalia.j2db.util;

/**
 * Quantization tables and forward DCT for JPEG blocks.
 */
class JpegQuantizer
{
	/**
	 * The size of an encodable block.
	 */
	public int blockSize = 8;

	/**
	 * Default quality value.
	 */
	public int defaultQuality = 80;

	/**
	 * Quantization tables: luminance at 0, chrominance at 1.
	 */
	public Object[] quantTables = new Object[2];

	/**
	 * Reciprocal scale factors for the quantization tables, same layout.
	 */
	public Object[] scaleTables = new Object[2];

	/**
	 * Luminance quantization table.
	 */
	public int[] lumaQuant = new int[blockSize * blockSize];

	/**
	 * Luminance scale factors.
	 */
	public double[] lumaScale = new double[blockSize * blockSize];

	/**
	 * Chrominance quantization table.
	 */
	public int[] chromaQuant = new int[blockSize * blockSize];

	/**
	 * Chrominance scale factors.
	 */
	public double[] chromaScale = new double[blockSize * blockSize];

	/**
	 * Creates a new JpegQuantizer object.
	 * 
	 * @param quality quality between 1 and 100
	 */
	public JpegQuantizer(int quality)
	{
		setQuality(quality);
	}

	/**
	 * Builds the quantization and scale tables for the given quality.
	 * 
	 * @param quality quality between 1 and 100, clamped
	 */
	private void setQuality(int quality)
	{
		double sf; // quality scaling factor in percent
		int i;
		int inf;
		int j;
		// AAN scale factors per row and column
		double[] v = new double[blockSize];
		v[0] = 1.0;
		v[1] = 1.387039845;
		v[2] = 1.306562965;
		v[3] = 1.175875602;
		v[4] = 1.0;
		v[5] = 0.785694958;
		v[6] = 0.5411961;
		v[7] = 0.275899379;

		if (quality <= 0)
		{
			quality = 1;
		}

		if (quality > 100)
		{
			quality = 100;
		}

		if (quality < 50)
		{
			sf = 5000 / quality;
		}
		else
		{
			sf = 200 - quality * 2;
		}

		lumaQuant[0] = 16;
		lumaQuant[1] = 11;
		lumaQuant[2] = 10;
		lumaQuant[3] = 16;
		lumaQuant[4] = 24;
		lumaQuant[5] = 40;
		lumaQuant[6] = 51;
		lumaQuant[7] = 61;
		lumaQuant[8] = 12;
		lumaQuant[9] = 12;
		lumaQuant[10] = 14;
		lumaQuant[11] = 19;
		lumaQuant[12] = 26;
		lumaQuant[13] = 58;
		lumaQuant[14] = 60;
		lumaQuant[15] = 55;
		lumaQuant[16] = 14;
		lumaQuant[17] = 13;
		lumaQuant[18] = 16;
		lumaQuant[19] = 24;
		lumaQuant[20] = 40;
		lumaQuant[21] = 57;
		lumaQuant[22] = 69;
		lumaQuant[23] = 56;
		lumaQuant[24] = 14;
		lumaQuant[25] = 17;
		lumaQuant[26] = 22;
		lumaQuant[27] = 29;
		lumaQuant[28] = 51;
		lumaQuant[29] = 87;
		lumaQuant[30] = 80;
		lumaQuant[31] = 62;
		lumaQuant[32] = 18;
		lumaQuant[33] = 22;
		lumaQuant[34] = 37;
		lumaQuant[35] = 56;
		lumaQuant[36] = 68;
		lumaQuant[37] = 109;
		lumaQuant[38] = 103;
		lumaQuant[39] = 77;
		lumaQuant[40] = 24;
		lumaQuant[41] = 35;
		lumaQuant[42] = 55;
		lumaQuant[43] = 64;
		lumaQuant[44] = 81;
		lumaQuant[45] = 104;
		lumaQuant[46] = 113;
		lumaQuant[47] = 92;
		lumaQuant[48] = 49;
		lumaQuant[49] = 64;
		lumaQuant[50] = 78;
		lumaQuant[51] = 87;
		lumaQuant[52] = 103;
		lumaQuant[53] = 121;
		lumaQuant[54] = 120;
		lumaQuant[55] = 101;
		lumaQuant[56] = 72;
		lumaQuant[57] = 92;
		lumaQuant[58] = 95;
		lumaQuant[59] = 98;
		lumaQuant[60] = 112;
		lumaQuant[61] = 100;
		lumaQuant[62] = 103;
		lumaQuant[63] = 99;

		for (i = 0; i < blockSize * blockSize; i++)
		{
			inf = (lumaQuant[i] * (int)sf + 50) / 100;
			if (inf <= 0)
			{
				inf = 1;
			}

			if (inf > 255)
			{
				inf = 255;
			}

			lumaQuant[i] = inf;
		}

		inf = 0;

		for (i = 0; i < blockSize; i++)
		{
			for (j = 0; j < blockSize; j++)
			{
				lumaScale[inf] = 1 / (lumaQuant[inf] * v[i] * v[j] * 8.0D);
				inf++;
			}
		}

		chromaQuant[0] = 17;
		chromaQuant[1] = 18;
		chromaQuant[2] = 24;
		chromaQuant[3] = 47;
		chromaQuant[4] = 99;
		chromaQuant[5] = 99;
		chromaQuant[6] = 99;
		chromaQuant[7] = 99;
		chromaQuant[8] = 18;
		chromaQuant[9] = 21;
		chromaQuant[10] = 26;
		chromaQuant[11] = 66;
		chromaQuant[12] = 99;
		chromaQuant[13] = 99;
		chromaQuant[14] = 99;
		chromaQuant[15] = 99;
		chromaQuant[16] = 24;
		chromaQuant[17] = 26;
		chromaQuant[18] = 56;
		chromaQuant[19] = 99;
		chromaQuant[20] = 99;
		chromaQuant[21] = 99;
		chromaQuant[22] = 99;
		chromaQuant[23] = 99;
		chromaQuant[24] = 47;
		chromaQuant[25] = 66;
		chromaQuant[26] = 99;
		chromaQuant[27] = 99;
		chromaQuant[28] = 99;
		chromaQuant[29] = 99;
		chromaQuant[30] = 99;
		chromaQuant[31] = 99;
		chromaQuant[32] = 99;
		chromaQuant[33] = 99;
		chromaQuant[34] = 99;
		chromaQuant[35] = 99;
		chromaQuant[36] = 99;
		chromaQuant[37] = 99;
		chromaQuant[38] = 99;
		chromaQuant[39] = 99;
		chromaQuant[40] = 99;
		chromaQuant[41] = 99;
		chromaQuant[42] = 99;
		chromaQuant[43] = 99;
		chromaQuant[44] = 99;
		chromaQuant[45] = 99;
		chromaQuant[46] = 99;
		chromaQuant[47] = 99;
		chromaQuant[48] = 99;
		chromaQuant[49] = 99;
		chromaQuant[50] = 99;
		chromaQuant[51] = 99;
		chromaQuant[52] = 99;
		chromaQuant[53] = 99;
		chromaQuant[54] = 99;
		chromaQuant[55] = 99;
		chromaQuant[56] = 99;
		chromaQuant[57] = 99;
		chromaQuant[58] = 99;
		chromaQuant[59] = 99;
		chromaQuant[60] = 99;
		chromaQuant[61] = 99;
		chromaQuant[62] = 99;
		chromaQuant[63] = 99;

		for (i = 0; i < blockSize * blockSize; i++)
		{
			inf = (chromaQuant[i] * (int)sf + 50) / 100;
			if (inf <= 0)
			{
				inf = 1;
			}

			if (inf >= 255)
			{
				inf = 255;
			}

			chromaQuant[i] = inf;
		}

		inf = 0;

		for (i = 0; i < blockSize; i++)
		{
			for (j = 0; j < blockSize; j++)
			{
				chromaScale[inf] = 1 / (chromaQuant[inf] * v[i] * v[j] * 8.0D);
				inf++;
			}
		}

		quantTables[0] = lumaQuant;
		scaleTables[0] = lumaScale;
		quantTables[1] = chromaQuant;
		scaleTables[1] = chromaScale;
	}

	/**
	 * Forward Discrete Cosine Transformation computed directly from the cosine sums.
	 * 
	 * @param pDataf the 8x8 sample block
	 * 
	 * @return the DCT coefficients
	 */
	public double[][] forwardDct(float[][] pDataf)
	{
		double Sum;

		int v;
		int u;
		int y;
		int x;
		double[][] pCoeff = new double[blockSize][blockSize];

		for (v = 0; v < blockSize; v++)
		{
			for (u = 0; u < blockSize; u++)
			{
				Sum = 0;

				for (y = 0; y < blockSize; y++)
				{
					for (x = 0; x < blockSize; x++)
					{
						Sum += pDataf[y][x] * Math.cos((double)(2 * y + 1) * u * Math.PI / 16.0D) * Math.cos((double)(2 * x + 1) * v * Math.PI / 16.0D);
					}
				}

				Sum *= 1.0D / 4.0D * (u == 0 ? 1 / Math.sqrt(2) : 1) * (v == 0 ? 1 / Math.sqrt(2) : 1);
				pCoeff[v][u] = Sum;
			}
		}

		return pCoeff;
	}

	/**
	 * Level-shifts the samples by 128 and applies a fast (AAN) forward Discrete Cosine Transformation, first on the
	 * rows, then on the columns.
	 * 
	 * @param pDataf the 8x8 sample block
	 * 
	 * @return the scaled DCT coefficients
	 */
	public double[][] levelShiftAndDct(float[][] pDataf)
	{
		double v0;
		double v1;
		double v2;
		double v3;
		double v4;
		double v5;
		double v6;
		double v7;
		double v8;
		double v9;
		double v10;
		double v11;
		double v12;
		double v13;
		double v14;
		double v15;
		double v16;
		double v17;
		double v18;
		int c1;
		int r1;

		double v19;
		double v20;
		double v31;
		int r;
		int c;
		double[][] pCoeff = new double[blockSize][blockSize];
		/*
		 * Level shift by 128, so that samples are in the range [-128, 127].
		 */

		for (r = 0; r < 8; r++)
		{
			for (c = 0; c < 8; c++)
			{
				pCoeff[r][c] = (double)pDataf[r][c] - 128;
			}
		}

		for (r1 = 0; r1 < 8; r1++)
		{
			v0 = (double)pCoeff[r1][0] + pCoeff[r1][7];
			v1 = (double)pCoeff[r1][0] - pCoeff[r1][7];
			v2 = (double)pCoeff[r1][1] + pCoeff[r1][6];
			v3 = (double)pCoeff[r1][1] - pCoeff[r1][6];
			v4 = (double)pCoeff[r1][2] + pCoeff[r1][5];
			v5 = (double)pCoeff[r1][2] - pCoeff[r1][5];
			v6 = (double)pCoeff[r1][3] + pCoeff[r1][4];
			v7 = (double)pCoeff[r1][3] - pCoeff[r1][4];

			/*
			 * Even part.
			 */
			v8 = v0 + v6;
			v9 = v0 - v6;
			v10 = v2 + v4;
			v11 = v2 - v4;
			pCoeff[r1][0] = v8 + v10;
			pCoeff[r1][4] = v8 - v10;

			v31 = (v11 + v9) * 0.707106781D;
			pCoeff[r1][2] = v9 + v31;
			pCoeff[r1][6] = v9 - v31;

			/*
			 * Odd part.
			 */
			v12 = v7 + v5;
			v13 = v5 + v3;
			v14 = v3 + v1;
			v15 = (v12 - v14) * 0.382683433D;
			v16 = 0.5411961D * v12 + v15;
			v17 = 1.306562965D * v14 + v15;
			v18 = v13 * 0.707106781D;
			v19 = v1 + v18;
			v20 = v1 - v18;
			pCoeff[r1][5] = v20 + v16;
			pCoeff[r1][3] = v20 - v16;

			pCoeff[r1][1] = v19 + v17;
			pCoeff[r1][7] = v19 - v17;
		}

		for (c1 = 0; c1 < 8; c1++)
		{
			v0 = (double)pCoeff[0][c1] + pCoeff[7][c1];
			v1 = (double)pCoeff[0][c1] - pCoeff[7][c1];
			v2 = (double)pCoeff[1][c1] + pCoeff[6][c1];
			v3 = (double)pCoeff[1][c1] - pCoeff[6][c1];
			v4 = (double)pCoeff[2][c1] + pCoeff[5][c1];
			v5 = (double)pCoeff[2][c1] - pCoeff[5][c1];
			v6 = (double)pCoeff[3][c1] + pCoeff[4][c1];
			v7 = (double)pCoeff[3][c1] - pCoeff[4][c1];
			/*
			 * Even part.
			 */
			v8 = v0 + v6;
			v9 = v0 - v6;
			v10 = v2 + v4;
			v11 = v2 - v4;
			pCoeff[0][c1] = v8 + v10;
			pCoeff[4][c1] = v8 - v10;
			pCoeff[2][c1] = v9 + (v11 + v9) * 0.707106781D;
			pCoeff[6][c1] = v9 - (v11 + v9) * 0.707106781D;

			/*
			 * Odd part.
			 */
			v12 = v7 + v5;
			v13 = v5 + v3;
			v14 = v3 + v1;
			v15 = (v12 - v14) * 0.382683433D;
			v16 = 0.5411961D * v12 + v15;
			v17 = 1.306562965D * v14 + v15;
			v18 = v13 * 0.707106781D;
			v19 = v1 + v18;
			v20 = v1 - v18;
			pCoeff[5][c1] = v20 + v16;
			pCoeff[3][c1] = v20 - v16;

			pCoeff[1][c1] = v19 + v17;
			pCoeff[7][c1] = v19 - v17;
		}

		return pCoeff;
	}

	/**
	 * Quantizes the coefficients by multiplying with the scale table.
	 * 
	 * @param coeff the DCT coefficients
	 * @param offset 0 for luminance, 1 for chrominance
	 * 
	 * @return the quantized coefficients
	 */
	public int[] quantize(double[][] coeff, int offset)
	{
		int i;
		int x;
		int y;
		int[] c = new int[blockSize * blockSize];
		i = 0;

		/* Quantize coefficients */
		for (y = 0; y < blockSize; y++)
		{
			for (x = 0; x < blockSize; x++)
			{
				c[i] = (int)Math.round(coeff[y][x] * ((double[])scaleTables[offset])[i]);
				i++;
			}
		}

		return c;
	}

	/**
	 * Quantizes the coefficients by dividing by the quantization table.
	 * 
	 * @param coeff the DCT coefficients
	 * @param offset 0 for luminance, 1 for chrominance
	 * 
	 * @return the quantized coefficients
	 */
	public int[] quantizeInt(double[][] coeff, int offset)
	{
		int i;
		int x;
		int y;
		int[] c = new int[blockSize * blockSize];
		i = 0;

		for (y = 0; y < blockSize; y++)
		{
			for (x = 0; x < blockSize; x++)
			{
				c[i] = (int)Math.round(coeff[y][x] / ((int[])quantTables[offset])[i]);
				i++;
			}
		}

		return c;
	}
}
