/*
 * Describes fixed-width Latin-1 records as width constants plus nested classes that either hold
 * byte-array layouts or parse and rebuild records as text. The static classes
 * Cabecalho_CONVENIO_TXT, CarimboTED and InformacoesAdicionais_Convenio5795_32bits keep every
 * field in a static String. LerRegistroFIXO fills one shared set of values per class, and
 * GerarRegistroFIXO_String concatenates them back in the same order. Reading the 512-byte convenio
 * area also parses its embedded 126-byte header and 310-byte stamp into the other two classes.
 * Before any read the fields are null and concatenate as the text "null".
 */
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Cabecalhos 
{
	private static final String svn_id = "Empresa Exemplo $Id: Cabecalhos.java 7136 2017-05-26 13:11:03Z admin $";
	
	/**
	 * TAM_ constants give field widths in bytes; readers advance an offset by them, so changing
	 * one shifts every later field of that record.
	 */
	public final static int TAM_TIPO_REGISTRO=2;
	public final static int TAM_NOME_CONTRIBUINTE=35;
	public final static int TAM_MUNICIPIO=30;
	public final static int TAM_FAX=10;
	public final static int TAM_CODIGO_ARQUIVO=2;
	/**
	 * The two class names are 9 and 11 characters long, both fitting the 12-byte TipoClasse field.
	 */
	public final static String CLASSE_PADRAO="CL_PADRAO";
	public final static String CLASSE_ESPECIAL="CL_ESPECIAL";
	
	/**
	 * Equals the sum of the Cabecalho_CONVENIO_TXT field widths: 2+14+14+35+30+2+10+8+8+2+1 = 126.
	 */
	public final static int TAM_CABECALHO_CONVENIO_TXT = 126;// Cabecalho sintegra
	
	
	//#####################################################################################################################################
	// Cabecalho do arquivo do convenio (registro fixo de 126 bytes)
	//#####################################################################################################################################
	public static class Cabecalho_CONVENIO_TXT
	{
		/**
		 * Static fields, so all callers share the last record read; after LerRegistroFIXO each
		 * field holds exactly its width in characters.
		 */
		static String TipoRegistro;
		static String CNPJdoContribuinte;
		static String InscricaoEstadual;
		static String NomeContribuinte;
		static String Municipio;
		static String SiglaUF;
		static String Fax;
		static String DataInicial;
		static String DataFinal;
		static String CodigoArquivo;
		static String CodigoFinalidade;

		public static String GerarRegistroFIXO_String()
		{
			// Concatenates in read order with no padding, so the result is 126 characters only
			// while every field keeps the width LerRegistroFIXO gave it; a field assigned with
			// another length shifts all later ones.
			return TipoRegistro+CNPJdoContribuinte+InscricaoEstadual+NomeContribuinte+Municipio+
					SiglaUF+Fax+DataInicial+DataFinal+CodigoArquivo+CodigoFinalidade;
		}
		/**
		 * Uses ISO8859_1, as reading does, so one character is one byte of the fixed width.
		 */
		public byte[] GerarRegistroFIXO_Bytes()
		{
			return GerarRegistroFIXO_String().getBytes(StandardCharsets.ISO_8859_1);
		}
        public static void LerRegistroFIXO(byte[] RegIn)
        {
           	// offset walks RegIn left to right and each field starts where the previous one ended,
           	// e.g. NomeContribuinte at 2+14+14 = 30 and DataFinal at 115.
           	int offset=0;
           	
    		// Only the first 126 bytes are read. A shorter RegIn makes the String constructor
    		// throw an IndexOutOfBoundsException, which this catch does not handle, leaving
    		// earlier fields updated and later ones unchanged.
    		try 
    		{
    			// ISO-8859-1 decoding maps each byte to exactly one character, so a field's length
    			// in characters equals its byte width.
    			TipoRegistro = new String(RegIn, offset, TAM_TIPO_REGISTRO,"ISO8859_1"); offset += TAM_TIPO_REGISTRO;
    			CNPJdoContribuinte = new String(RegIn, offset, 14,"ISO8859_1"); offset += 14;
    			InscricaoEstadual = new String(RegIn, offset, 14,"ISO8859_1"); offset += 14;
    			
    			NomeContribuinte = new String(RegIn, offset, TAM_NOME_CONTRIBUINTE,"ISO8859_1"); offset += TAM_NOME_CONTRIBUINTE;
    			Municipio = new String(RegIn, offset, TAM_MUNICIPIO,"ISO8859_1"); offset += TAM_MUNICIPIO;
    			SiglaUF = new String(RegIn, offset, 2,"ISO8859_1"); offset += 2;
			
    			Fax = new String(RegIn, offset, TAM_FAX,"ISO8859_1"); offset += TAM_FAX;
    			DataInicial = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			DataFinal = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			
    			CodigoArquivo = new String(RegIn, offset, TAM_CODIGO_ARQUIVO,"ISO8859_1"); offset += TAM_CODIGO_ARQUIVO;
    			// The last field ends at offset 126, matching TAM_CABECALHO_CONVENIO_TXT.
    			CodigoFinalidade = new String(RegIn, offset, 1,"ISO8859_1"); offset += 1;
    			                   									
			} 
    		catch (UnsupportedEncodingException e) 
    		{
			}
        }
	}

	// ====================================================================================================================================
	// Cabecalho Registro Tipo 10  (parte1)
	// ====================================================================================================================================
	public final static int TAM_TIPO_CLASSE_GENERICO = 12;
	public final static int TAM_DESCRICAO_DOCUMENTO_GENERICO = 14;
	public final static int TAM_CHAVE_SEGURANCA_GENERICO = 20;
	public final static int TAM_ASSINATURA_GENERICO = 32;
	public final static int TAM_TAM_ARQUIVO_GENERICO = 9;
	public final static int TAM_DATAHORA_GENERICO = 19;
	public final static int TAM_AREA_RESERVADA_GENERICO = 127;
	/**
	 * 512 bytes, the same total as each InformacoesAdicionais_* layout further down.
	 */
	public final static int TAM_INFORMACOES_ADICIONAIS_GENERICO = 512;
	public final static int TAM_SENHA_MIDIA_GENERICO = 20;
	// ====================================================================================================================================
	public class Cabecalho_GENERICO_parte1
	{
		/**
		 * The byte arrays total 785 bytes in declaration order; as an inner, non-static class it
		 * can only be created through an enclosing Cabecalhos instance.
		 */
		byte VersaoLayout[] = new byte[2];
		byte TipoClasse[] = new byte[TAM_TIPO_CLASSE_GENERICO];		// tamanho 12 (CL_PADRAO | CL_ESPECIAL)
		byte Delimitador1[]=new byte[1];
		byte TipoDocumento[] = new byte[12];
		byte IndicacaoAutenticacao[] = new byte[1];
		byte Delimitador2[]=new byte[1];
		byte DescricaoDocumento[] = new byte[TAM_DESCRICAO_DOCUMENTO_GENERICO];		// tamanho 14
		byte Delimitador3[]=new byte[1];
		byte VersaoDocumento[] = new byte[2];
		byte ReleaseDocumento[] = new byte[2];
		byte ComplementoReleaseDocumento[] = new byte[2];
		byte Delimitador4[]=new byte[1];
		byte TamanhoArquivoSaida[] =  new byte[TAM_TAM_ARQUIVO_GENERICO]; // tamanho 9
		byte Delimitador5[]=new byte[1];
		byte DataHoraGravacaoArquivoSaida[] =  new byte[TAM_DATAHORA_GENERICO]; // tamanho 19
		byte Delimitador6[]=new byte[1];
		byte SiglaUF_Destino[]=new byte[2];
		byte VersaoDLL_GerarMidiaTED[] = new byte[2];	// controle de versão da DLL
		byte ReleaseDLL_GerarMidiaTED[]= new byte[2];	// controle de release da DLL
		byte ComplementoReleaseDLL_GerarMidiaTED[]= new byte[2];	// controle de release da DLL
		byte Delimitador7[]=new byte[2];
		byte AssinaturaArquivoSaida[] =  new byte[TAM_ASSINATURA_GENERICO];  // tamanho 32 - Assinatura do arquivo gerado
		byte ChaveSeguranca[] = new byte[TAM_CHAVE_SEGURANCA_GENERICO]; // tamanho 20 - Chave de segurança do arquivo
		byte IndicadorCarimboTED[]=new byte[1];
		byte AreaReservada[]=new byte[TAM_AREA_RESERVADA_GENERICO];
		byte InformacoesAdicionais[]=new byte[TAM_INFORMACOES_ADICIONAIS_GENERICO];
		byte Delimitador8[]=new byte[2];
		
		public Cabecalho_GENERICO_parte1()
		{
			
		}
	}

	// ====================================================================================================================================
	// Cabecalho Registro Tipo 10 (parte2)
	// ====================================================================================================================================
	public class Cabecalho_GENERICO_parte2
	{
		/**
		 * Six arrays totalling 110 bytes; together with parte1 the generic header spans 895 bytes.
		 */
		byte TamanhoAreaParametros[] = new byte[TAM_TAM_ARQUIVO_GENERICO];
		byte AssinaturaAreaParametros[] = new byte[TAM_ASSINATURA_GENERICO];
		byte TamanhoArquivoComprovante[] = new byte[TAM_TAM_ARQUIVO_GENERICO];
		byte AssinaturaArquivoComprovante[] = new byte[TAM_ASSINATURA_GENERICO];
		byte SenhaMidia[] = new byte[TAM_SENHA_MIDIA_GENERICO];
		byte CRC_Cabecalho[] = new byte[8];
	}

	// ====================================================================================================================================
	// Cabecalho Registro Tipo 10 (parte1+parte2)
	// ====================================================================================================================================
	public class Cabecalho_GENERICO
	{
		Cabecalho_GENERICO_parte1 parte1;
		Cabecalho_GENERICO_parte2 parte2;
		
		/**
		 * Both parts are inner classes too, so they are created with this object's enclosing
		 * Cabecalhos instance.
		 */
		public Cabecalho_GENERICO()
		{
			parte1 = new Cabecalho_GENERICO_parte1();
			parte2 = new Cabecalho_GENERICO_parte2();
		}

	}
	
	// ========================================================================================
	//			CARIMBO TED
	// ========================================================================================
	public final static int TAM_CARIMBO_TED = 310;
	/**
	 * 192 + TAM_CARIMBO_TED 310 + TAM_RESERVADO 10 = 512, the value of
	 * TAM_INFORMACOES_ADICIONAIS_GENERICO_COM_CARIMBO.
	 */
	public final static int TAM_RESERVADO_PARA_APLICACAO = 192;
	public final static int TAM_RESERVADO=10;
	public final static int TAM_INFORMACOES_ADICIONAIS_GENERICO_COM_CARIMBO=512;
	public final static int TAM_PROTOCOLO_CONVENIO_5795_32BITS=10;
	public final static int TAM_RESERVADO_INFO_ADICIONAIS_CONVENIO_5795 = 26;
	/**
	 * The convenio area widths add up as 10+14+14+2+126+26+310+8+2 = 512.
	 */
	public final static int TAM_INFORMACOES_ADICIONAIS_CONVENIO5795_32BITS = 512;
	public final static int DIFERENCA = 0;
	
	public static class CarimboTED
	{
		/**
		 * Static like the other record classes, so every CarimboTED instance, including those held
		 * by InformacoesAdicionais_* objects, sees the same values.
		 */
		static String VersaoLayoutCarimbo;
		static String CodigoRemetente;
		static String NumeroProtocoloTransmissao;
		static String Chave;
		static String DataTransmissao;
		static String HoraTransmissao;
		static String NomeArquivoZIP;
		static String TamanhoArquivoZIP;
		 
		static String DataArquivoZIP;
		static String HoraArquivoZIP;
		static String Email;
		static String OrgaoDestino;
		static String EstadoDestino;
		static String UF;
		static String ChaveTransmissaoSintegra;
		 
		static String ExtensaoCodigoRemetente;
		static String ExtensaoProtocoloTransmissaoNoCarimbo;

		public static String GerarRegistroFIXO_String()
		{
			// The order must match LerRegistroFIXO; with each field at its read width the result
			// is 310 characters.
			return VersaoLayoutCarimbo+CodigoRemetente+NumeroProtocoloTransmissao+Chave+DataTransmissao+HoraTransmissao+
					NomeArquivoZIP+TamanhoArquivoZIP+DataArquivoZIP+HoraArquivoZIP+Email+OrgaoDestino+
					EstadoDestino+UF+ChaveTransmissaoSintegra+ExtensaoCodigoRemetente+ExtensaoProtocoloTransmissaoNoCarimbo;
		}
		public byte[] GerarRegistroFIXO_Bytes()
		{
			// getBytes with a Charset writes characters outside Latin-1 as the replacement byte
			// '?'.
			return GerarRegistroFIXO_String().getBytes(StandardCharsets.ISO_8859_1);
		}
        public static void LerRegistroFIXO(byte[] RegIn)
        {
           	// Offsets run from 0 to 310, e.g. NomeArquivoZIP starts at 2+20+7+8+8+6 = 51 and Email
           	// at 134.
           	int offset=0;
           	
    		try 
    		{
    			VersaoLayoutCarimbo = new String(RegIn, offset, 2,"ISO8859_1"); offset += 2;
    			CodigoRemetente = new String(RegIn, offset, 20,"ISO8859_1"); offset += 20;
    			NumeroProtocoloTransmissao = new String(RegIn, offset, 7,"ISO8859_1"); offset += 7;
    			Chave = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			
    			DataTransmissao = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			HoraTransmissao = new String(RegIn, offset, 6,"ISO8859_1"); offset += 6;
    			NomeArquivoZIP = new String(RegIn, offset, 60,"ISO8859_1"); offset += 60;
    			TamanhoArquivoZIP = new String(RegIn, offset, 9,"ISO8859_1"); offset += 9;
    			
    			DataArquivoZIP = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			HoraArquivoZIP = new String(RegIn, offset, 6,"ISO8859_1"); offset += 6;
    			Email = new String(RegIn, offset, 70,"ISO8859_1"); offset += 70;
			
    			OrgaoDestino = new String(RegIn, offset, 55,"ISO8859_1"); offset += 55;
    			EstadoDestino = new String(RegIn, offset, 25,"ISO8859_1"); offset += 25;
    			UF = new String(RegIn, offset, 2,"ISO8859_1"); offset += 2;
    			
    			ChaveTransmissaoSintegra = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			ExtensaoCodigoRemetente = new String(RegIn, offset, 14,"ISO8859_1"); offset += 14;
    			// TAM_EXTENSAO_PROTOCOLO_TRANSMISSAO_NO_CARIMBO is declared further down, and a
    			// static constant may be used here before its declaration. Its 2 bytes end the
    			// stamp at offset 310.
    			ExtensaoProtocoloTransmissaoNoCarimbo = new String(RegIn, offset, TAM_EXTENSAO_PROTOCOLO_TRANSMISSAO_NO_CARIMBO,"ISO8859_1"); offset += TAM_EXTENSAO_PROTOCOLO_TRANSMISSAO_NO_CARIMBO;
    			                   									
			} 
    		catch (UnsupportedEncodingException e) 
    		{
			}
        }
	}

	
//	========================================================================
//		 Area de Informações Adicionais do arquivo de saida (512 bytes)
//========================================================================

	public final static int TAM_EXTENSAO_PROTOCOLO_TRANSMISSAO_NO_CARIMBO = 2;

//==================================================================================================================
// InformacoesAdicionais para Empacotador GENERICO
//==================================================================================================================
	public class InformacoesAdicionais_Generico_ComCarimbo
	{
		/**
		 * The 192 reserved bytes place the stamp at offset 192, as in the convenio and SEFA
		 * layouts.
		 */
		byte ReservadoParaAplicacao[]=new byte[TAM_RESERVADO_PARA_APLICACAO]; // 192 BYTES
		CarimboTED CarimboTED  = new CarimboTED();              // TAM_CARIMBO_TED	310 BYTES
		byte Reservado[]=new byte[TAM_RESERVADO];	       		// TAM_RESERVADO.	 10 BYTES

		public InformacoesAdicionais_Generico_ComCarimbo()
		{
		}
	}

	//==================================================================================================================
	// InformacoesAdicionais para Empacotador Convenio 5795 em 32 bits
	//==================================================================================================================
	
	public static class InformacoesAdicionais_Convenio5795_32bits
	{
		/**
		 * Static fields shared by all callers; besides the parsed copies, Registro10 and
		 * InfoCarimboTED keep the raw text of the embedded records.
		 */
		static String ProtocoloSintegra;					// 10 BYTES
		static String CNPJ;												// 14 BYTES
		static String IE;													// 14 BYTES
		static String UF;													//	2 BYTES
		static String Registro10;		//  Area do cabecalho do convenio 5795-32bits
	
		static String reservado1;								// 26 BYTES
		static String InfoCarimboTED;				// Carimbo Ted com tamanho fixo
		
		static String CRC_Arquivo;				// 8 BYTES
		static String VersaoLayout;				// 2 BYTES
		
		public static String GerarRegistroFIXO_String()
		{
			// Rebuilds the 512-character area from the raw Registro10 and InfoCarimboTED strings,
			// not from the fields parsed into Cabecalho_CONVENIO_TXT or CarimboTED, so changes
			// made to those fields do not show up here.
			return ProtocoloSintegra+CNPJ+IE+UF+Registro10+reservado1+InfoCarimboTED+CRC_Arquivo+VersaoLayout;
		}
		public byte[] GerarRegistroFIXO_Bytes()
		{
			return GerarRegistroFIXO_String().getBytes(StandardCharsets.ISO_8859_1);
		}
        public static void LerRegistroFIXO(byte[] RegIn)
        {
           	int offset=0;
           	
    		try 
    		{
    			// RegIn must hold at least 512 bytes; each field starts where the previous one
    			// ended, e.g. Registro10 at 10+14+14+2 = 40 and InfoCarimboTED at 192.
    			ProtocoloSintegra = new String(RegIn, offset, TAM_PROTOCOLO_CONVENIO_5795_32BITS,"ISO8859_1"); offset += TAM_PROTOCOLO_CONVENIO_5795_32BITS;
    			CNPJ = new String(RegIn, offset, 14,"ISO8859_1"); offset += 14;
    			IE = new String(RegIn, offset, 14,"ISO8859_1"); offset += 14;
    			UF = new String(RegIn, offset, 2,"ISO8859_1"); offset += 2;
    			
    			
    			Registro10 = new String(RegIn, offset, TAM_CABECALHO_CONVENIO_TXT,"ISO8859_1"); offset += TAM_CABECALHO_CONVENIO_TXT;
    			// Encoding the decoded text back with ISO-8859-1 returns the original 126 bytes,
    			// so the nested parse sees the same data; it overwrites the static fields of
    			// Cabecalho_CONVENIO_TXT.
    			Cabecalho_CONVENIO_TXT.LerRegistroFIXO(Registro10.getBytes("ISO8859_1"));
    			// Registro 10: 126 BYTES com as informacoes do cabecalho do sintegra
    			
    			reservado1 = new String(RegIn, offset, TAM_RESERVADO_INFO_ADICIONAIS_CONVENIO_5795,"ISO8859_1"); offset += TAM_RESERVADO_INFO_ADICIONAIS_CONVENIO_5795;
    			
    			InfoCarimboTED = new String(RegIn, offset, TAM_CARIMBO_TED,"ISO8859_1"); offset += TAM_CARIMBO_TED;
    			// The same round trip for the 310-byte stamp overwrites CarimboTED's static
    			// fields, which then describe this record until the next read.
    			CarimboTED.LerRegistroFIXO(InfoCarimboTED.getBytes("ISO8859_1"));
    			// InfoCarimboTED: 310 BYTES com as informacoes do carimbo ted
    			                   									
    			CRC_Arquivo = new String(RegIn, offset, 8,"ISO8859_1"); offset += 8;
    			// Ends at offset 512, the full convenio area.
    			VersaoLayout = new String(RegIn, offset, 2,"ISO8859_1"); offset += 2;

			} 
    		catch (UnsupportedEncodingException e) 
    		{
			}
        }
	}
	
	//==================================================================================================================
	// InformacoesAdicionais para Empacotador SEFA
	//==================================================================================================================
	public final static int TAM_PROTOCOLO_EMPACOTADOR_SEFA 									=10;
	public final static int TAM_PALAVRA_CHAVE_EMPACOTADOR_SEFA 							=50;
	public final static int TAM_RESERVADO_INFO_ADICIONAIS_EMPACOTADOR_SEFA	=132;
	/**
	 * Byte widths 10+50+132+310+8+2 add up to 512, the same total as the other
	 * InformacoesAdicionais_* layouts, with the stamp at offset 192.
	 */
	public class InformacoesAdicionais_EmpacotadorSEFA
	{
		byte ProtocoloEmpacotador[]=new byte[TAM_PROTOCOLO_EMPACOTADOR_SEFA];// 10 BYTES
		byte PalavraChave[]=new byte[TAM_PALAVRA_CHAVE_EMPACOTADOR_SEFA];							// 50 BYTES
		byte reservado1[] = new byte[TAM_RESERVADO_INFO_ADICIONAIS_EMPACOTADOR_SEFA]; // 132 BYTES
		/**
		 * Holds a CarimboTED object rather than 310 bytes; its values are the class's static
		 * fields, shared with every other CarimboTED.
		 */
		CarimboTED CarimboTED  = new CarimboTED();															// TAM_CARIMBO_TED			310 BYTES
		byte CRCNaoUsado[] = new byte[8]; 																			// 8 BYTES
		byte VersaoLayout[]=new byte[2];										// 2 BYTES


		public InformacoesAdicionais_EmpacotadorSEFA()
		{
		}
	}
}
