/*
 * Checks a fiscal document file, builds a fixed-width envelope for it, has the native library in
 * Principal.ted_lib encrypt and send it, and turns the server's reply into receipt files and an
 * optional stamp inside the sent file. All run data sits in the static TEnviar record InfoUpload
 * and a few static fields, so the steps depend on one another through shared state rather than
 * return values. IniciarSessao and ConcluirInicioSecao run a version exchange whose reply fills
 * enviar_aux version fields and may replace parametros.dat. PrepararEnvio identifies, validates
 * and encrypts the file, EnviarArq starts the upload, and TerminaTransmissaoAssincrona reads the
 * receipt and writes the receipt files. VerEstatistica is polled meanwhile to copy progress
 * counters, and PararEnviar raises a cancel flag that PrepararEnvio checks between its steps.
 */
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.swing.JOptionPane;

/**
 * Holds only static members, so every caller shares one transmission at a time through InfoUpload
 * and the shared text-output fields below.
 */
public class Enviar 
{
	private static final String svn_id = "Acme Sistemas. $Id: Enviar.java 7441 2017-12-23 08:01:48Z admin $";

    /**
     * Values of the state reported by ver_estatistica, kept in UltimoEstadoCallback and
     * UltimoEstadoIdentificacao; NENHUM_ESTADO marks that no state has been recorded yet, and
     * ObterEstado turns each value into its name for the log.
     */
    public  static final int NENHUM_ESTADO           = -1;
    public  static final int TRANSMITINDO            =  1;
    public  static final int CANCELOU_POR_PEDIDO     =  2;
    public  static final int TERMINOU_TRANSMISSAO    =  3;
    public  static final int NAO_LEU_CERTIFICADO     =  4;

// Gravidade do erro ocorrido na etapa significa:
    public static final int ERRO_NULO                  =  0;  //  Nenhum erro
    public static final int ERRO_PERMANENTE            =  1;  //  Não foi possível por algum motivo
    public static final int ERRO_FREQUENTE             =  2;  //  Deu erro mas pode tentar novamente
    public static final int ERRO_INTERMITENTE          =  3;  //  Deu erro mas pode tentar novamente
    /**
     * ConcluirInicioSecao returns false at once, without reading any reply, when GravidadeErro
     * holds this value.
     */
    public static final int ERRO_SSL                   =  4;

    /**
     * Indexes into the array made by splitting the first line of a SPED file on '|'; because such
     * a line starts with '|', element 0 is empty and element 1 is "0000", so each index matches
     * its field number. ExaminarArquivo reads element 9 (EFD_UF) for the destination, and
     * ConstruirEnvelopePRN reads EFD_COD_VER, EFD_UF, EFD_IE and EFD_CNPJ.
     */
    public static final int EFD_REG                    =  1;   //  Registro atual
    public static final int EFD_COD_VER                =  2;   //  Código da versão do livro digital informado no campo 02 do registro 0000
    public static final int EFD_COD_FIN                =  3;   //  Código das finalidades – informado no campo 03 do registro 0000
    public static final int EFD_DT_INI                 =  4;   //  Data inicial das informações contidas no arquivo – informada no campo 04 do registro 0000
    public static final int EFD_DT_FIN                 =  5;   //  Data final das informações contidas no arquivo – informada no campo 05 do registro 0000.
    public static final int EFD_NOME                   =  6;   //  Nome empresarial do estabelecimento – informado no campo 6 do registro 0000
    public static final int EFD_CNPJ                   =  7;   //  Número de inscrição da empresa no cadastro nacional de pessoas jurídicas – informado no campo 07 do registro 0000
    public static final int EFD_CPF                    =  8;   //  Número de inscrição da empresa no cadastro de pessoas físicas – informado no campo 08 do registro 0000
    public static final int EFD_UF                     =  9;   //  Sigla da unidade da federação do contribuinte (campo 09 do registro 0000)
    public static final int EFD_IE                     = 10;   //  Inscrição estadual do contribuinte – informada no campo 10 do registro 0000
    public static final int EFD_COD_MUN                = 11;   //  Código do município do domicílio fiscal do contribuinte – informado no campo 11 do registro 0000.
    public static final int EFD_IM                     = 12;   //  Inscrição municipal do contribuinte – informada no campo 12 do registro 0000.
    public static final int EFD_SUFRAMA               = 13;   //  Inscrição do contribuinte na SUFRAMA – informada no campo 13 do registro 0000.
    public static final int EFD_IND_PERFIL             = 14;   //  Perfil de apresentação do arquivo fiscal – informado no campo 14 do registro 0000.
    public static final int EFD_IND_ATIV               = 15;   //  Indicador de tipo de atividade – informado no campo 15 do registro 0000.

    public static final int PARAMS_RECIBO                = 0;
    public static final int PARAMS_PROTOCOLO             = 1;
    public static final int PARAMS_ZIP                   = 2;
    public static final int PARAMS_VERSAO_VALIDADOR      = 3;
    public static final int PARAMS_RELEASE_VALIDADOR     = 4;
    public static final int PARAMS_COMPLEMENTO_RELEASE   = 5;
    public static final int PARAMS_UF                    = 6;
    public static final int PARAMS_IE                    = 7;
    public static final int PARAMS_CNPJ                  = 8;
    public static final int PARAMS_DATAHORAGRAVACAO      = 9;


    /**
     * Texts stored in InfoUpload.Etapa and shown in the progress form; VerEstatistica switches on
     * Etapa by string value against ESTABELECE_SESSAO and TRANSMISSAO_ARQUIVO, so those two also
     * act as state keys.
     */
    private static final String ESTABELECE_SESSAO				= "Estabelecendo Sessão";
    private static final String PREPARANDO_AGENDAMENTO			= "Preparando Agendamento";
    private static final String VALIDACAO_ARQUIVO				= "Validando o Arquivo...";
    private static final String PREPARACAO_ARQUIVO				= "Preparando Arquivo...";
    private static final String TRANSMISSAO_ARQUIVO				= "Transmitindo o Arquivo...";
    private static final String GRAVACAO_COMPROVANTE			= "Gravando o Recibo...";
    private static final String TRANSMISSAO_CONCLUIDA			= "Transmissão executada com sucesso.";
    private static final String GRAVACAO_CARIMBO                     = "Gravando o Carimbo de Transmissão...";

    /**
     * Capacity of the line arrays that GravarComprovanteDoArquivo and GravarComprovantePRN fill
     * before writing; their fixed header needs fewer than thirty slots.
     */
    private static final int NUM_LINHAS = 200;
    /**
     * Name and writer of the single plain-text output shared by CriarArquivoTXT, GravarArquivoTXT
     * and FecharArquivoTXT; opening a new one replaces the writer, so only one text file can be in
     * progress at a time. TerminaTransmissaoAssincrona reads the name left by the receipt builder
     * before pointing it at ResultadoTED.txt.
     */
    private static String    NomeArquivoTXT;
    private static BufferedWriter fdArqTXT;
    /**
     * Set by PrepararEnvio when the file or its destination is rejected; cleared at the start of
     * each PrepararEnvio call.
     */
    public static boolean arquivo_invalido;
    /**
     * Set by ExaminarArquivo when the loaded parameter tables do not know the file's type or
     * destination; cleared at the start of each ExaminarArquivo call.
     */
    public static boolean deve_renovar;

    /**
     * Mutable record of one transmission; the only instance built here is InfoUpload. Some methods
     * take it as info while others write InfoUpload directly, so both refer to the same data only
     * when the caller passes InfoUpload.
     */
    public static class TEnviar
    {
        /**
         * When true no form labels or dialogs are touched, and generated files get unique names
         * from Agenda.CriarNomeUnico instead of fixed ones.
         */
        boolean   EhAgenda;
        String    Arquivo;
        /**
         * Index into parametros.SEFA; ExaminarArquivo sets -1 on its blank-UF path and
         * PrepararEnvio then sets it from the chosen destination.
         */
        int       NumSefa;
        /**
         * Index into parametros.Documento chosen by ExaminarArquivo; every later step looks up the
         * document's processing mode, class and layout through it.
         */
        int       NumTipoDoc;
        String    Etapa;
        String    Status;
        String    MsgErro;
        /**
         * Raised by PararEnviar; PrepararEnvio checks it after each step and stops with an empty
         * message.
         */
        boolean   DeveInterromper;
        boolean   EhTeste;
        boolean   EhSSL;                //  true se for transmitir via SSL
        String    DiretorioArq_SSL;
        String    NomeArq_SSL;
        String    Email;
        String    Cabecalho;
        String    NomeUFSefa;            //  RJ, SP, DF, etc.
        String    NomeDoc;               //  GIA, CONV5-85, etc.
        /**
         * Eight decimal digits from GerarChaveAleatoria, embedded in the envelope, the receipts
         * and the stamp.
         */
        String    ChaveAleatoria;
        String    ArquivoValidador;
        /**
         * Path of the receipt source: a library-written text file, the encrypted .DAT made by
         * ResultadoValidador, or empty when the receipt is built from fields alone.
         */
        String    ArquivoComprovante;
        String    ArquivoParaEncriptar;
        String    ArquivoEncriptado;
        /**
         * Full path of the reply file whose bare name InfoTransmissao returns, inside the working
         * directory.
         */
        String    ArquivoRecibo;
        String    Envelope;              //  Cabeçalho gerado pelo sistema!
        String    id_ted;                //  Identificação deste sistema
        String    versao_ted;            //  Versão atual deste sistema
        /**
         * Digits of the receipt line that precede the delivery date and time, between seven and
         * thirteen long as LerRecibo extracts them.
         */
        String    NumeroProtocoloCompleto;
        /**
         * Eight digits with the day first, then month and year; receipts print it as dd/mm/yyyy
         * and GravarCarimbo reorders it year first.
         */
        String 	  DataEntrega;
        /**
         * Six digits in hour, minute, second order.
         */
        String 	  HoraEntrega;
        int       IndiceDocSefa;         //  Índice em parametros.InfoDocSefa
        /**
         * File size assembled by EncriptarArquivo from two 32-bit halves returned by the library.
         */
        long      TamanhoArquivo;
        /**
         * Last-modified time of the file in epoch milliseconds, formatted in the receipts and the
         * stamp.
         */
        long      DataArquivo;
        String    Remetente;
        boolean   Conectado;
        String    DescricaoDocumento;
        boolean   AutenticacaoEspecial;
        /**
         * Progress counters copied from the library by VerEstatistica while Etapa is
         * TRANSMISSAO_ARQUIVO; Transmitido holds the byte count from the previous poll.
         */
        int       Velocidade;
        int       tempo;
        int       Porcentagem;
        int       Transmitido;
        int       tamanho;
        boolean   ChamouDLL;            //  true quando chamou a primeira vez a DLL para tranmitir
        int       UltimoEstadoCallback;
        int       UltimoEstadoIdentificacao;
        int       GravidadeErro;        // 0: transmissão executada com sucesso; 1: ERRO_PERMANENTE;
                                        // 2: ERRO_FREQUENTE; 3: ERRO_INTERMITENTE; 4: ERRO_SSL
        String    VersaoDocumento;      // "00.00.00"
        String    VersaoGerarMidia;
        String    UF_Contribuinte;
        String    IE_Contribuinte;
        String    DataInicial_Referencia;
        String    DataFinal_Referencia;

		/**
		 * Written into the stamp by GravarCarimbo as an eight-character field; ExaminarArquivo
		 * blanks it on InfoUpload for document types other than the two convention layouts.
		 */
		String ChaveTransmissaoSintegra;

        int TemComprovante;  //  1 se existe comprovante de transmissão impresso
        int DeveCarimbar;    //  1 se o Sistema deve carimbar o arquivo enviado com as informações da transmissão

        /**
         * Fields of the SPED header line split on '|'; indexed by the EFD_ constants.
         */
        String[] ParamsSpedFiscal;
        String NomeRemetenteSSL;
        String SenhaRemetenteSSL;
    }

    /**
     * The one shared transmission record; every step here reads and writes it, and its fields keep
     * values from earlier runs until a step resets them.
     */
    public static TEnviar InfoUpload = new TEnviar();

//----------------------------------------------------------------------------------------------------
    public static String StringTempo(int segundos)
    {
        long h = segundos/3600;
        long m = (segundos%3600)/60;
        long s = segundos-(h*3600+m*60);

        // More than one hour takes the plural form; exactly one hour falls through to the singular
        // branch below.
        if(h > 1) {
        	if( m > 0 )
        		return h + " horas " + m + " min";
			else
        		return h + " horas ";
		  }
        if(h > 0) {
        	if( m > 0 )
        		return h + " hora " + m + " min";
			else
        		return h + " hora ";
		  }
        if(m > 0) {
        	if( s > 0 )
        		return m + " min " + s + " seg";
        	else
        		return m + " min";
		  }
        return s + " seg";
    }
//----------------------------------------------------------------------------------------------------
    public static String StringVelocidade(int l)
    {
        double taxa = l / 1024.0;

        return String.format("%7.2f KB/seg", taxa);
    }
//----------------------------------------------------------------------------------------------------
    public static String StringTamanho(long bytes)
    {
        if(bytes > 1024) {
            return String.format("%7.2f KB", bytes/1024.0);
		  }
        return bytes + " bytes";
    }
//----------------------------------------------------------------------------------------------------
    private static String ConverterVersao(String Buf)
    {
        String v = Buf.substring(0, 2).trim();
        String r =  Buf.substring(2, 4).trim();
        String cr = Buf.substring(4, 6).trim();

        if(v.equals("")) {
            v = "0";
		  }
        if(r.equals("")) {
            r = "0";
		  }
        if(cr.equals("")) {
            cr = "0";
		  }
        return v + "." + r + "." + cr;
    }
//----------------------------------------------------------------------------------------------------
    public  static boolean ExaminarArquivo(TEnviar info)
    {
        IntByReference Lido = new IntByReference();
        // The first record is read into this buffer, so at most 2000 bytes of it are examined.
        byte[] Buffer = new byte[2000];
        byte[] MsgErro = new byte[Global.TamMsgErro];
        byte[] StringCRC = new byte[8];
        boolean PodeIncluir = false;
        String[] campos = null;
        parametros.DadoDocumento DocAtual = null;

        Principal.ted_lib.EventoLog(3, "ExaminarArquivo(" + info.Arquivo + ")");

        // Cleared here so a value from an earlier file does not survive; only the lookup failures
        // below raise it.
        deve_renovar = false;
        info.MsgErro = "";
        info.Status = "Examinando Arquivo";
        // A directory passed as the file is refused before the library is asked to open it.
        if(new File(info.Arquivo).isDirectory()) {
            info.MsgErro = "ATENÇÃO: " + info.Arquivo + " é um diretório!";
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo1:" + info.MsgErro);
            return false;
        }

        int tam = Buffer.length;

        // The library keeps the opened file as its own state; it is closed right after the one
        // read, on success and on failure, so no handle stays open.
        if(0 != Principal.ted_lib.AbrirArquivoBinario(info.Arquivo, MsgErro, Global.TamMsgErro))
        {
            info.MsgErro = diversos.ByteToString(MsgErro);
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo2:" + info.MsgErro);
            return false;
        }
        // A negative result is an error; a zero or positive result is taken as success with the
        // byte count in Lido.
        if(0 > Principal.ted_lib.LerRegistroArquivo(Buffer, tam, MsgErro, Global.TamMsgErro, Lido)) {
            info.MsgErro = diversos.ByteToString(MsgErro);
            Principal.ted_lib.FecharArquivoBinario();
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo3:" + info.MsgErro);
            return false;
        }
        Principal.ted_lib.FecharArquivoBinario();
        // Only the Lido bytes actually read are converted, so the line's length equals the record
        // length compared against TamRegistro below.
        String linha = diversos.NBytesToString(Buffer, Lido.getValue());
        info.Cabecalho = linha;

        // Para cada documento ...
        int i2;
        // Candidates are tried in table order and the first match ends the labelled loop, so the
        // order of parametros.Documento decides which type wins when several could match.
        documentos:
        for(i2=0; i2<parametros.Documento.size(); i2++) 
		{
			DocAtual = parametros.Documento.get(i2);
            int j = DocAtual.StringReconhecimento.length();

            switch(DocAtual.Processamento)
            {
            case parametros.PROC_SPED_FISCAL :
                // A header such as "|0000|..." splits into "", "0000", ..., so element 1 is
                // compared with "0000".
                campos = linha.split("\\|");

                if(campos.length > 1)
                {
                    if(campos[1].equals("0000"))
                    {
                        info.NumTipoDoc = i2;
                        break documentos;
                    }
                }
                
                // Leaves only the switch; the loop goes on to the next candidate.
                break;

            default:
			    // se tipo de documento esperado (para o conteúdo do arquivo em questão) == ao recebido
                if(DocAtual.TamRegistro == Lido.getValue())
                {
                    String msg1 = linha.substring(DocAtual.PosicaoInicialReconhecimento, DocAtual.PosicaoInicialReconhecimento + j);
                    if(msg1.equals(DocAtual.StringReconhecimento)) 
					{
					    // This type also needs the two characters at offsets 123 and 124 to be one
					    // of the listed codes; for any other value, continue acts on the enclosing
					    // for loop, so the next candidate is tried.
					    if(DocAtual.tipo.equals("CONV57/95TXT")) 
						{
							switch(linha.substring(123, 125))
							{
							case "01":
							case "02":
							case "03":
							case "04":
							case "11":
							case "12":
							case "13":
							case "21":
							case "22":
							case "23":
							case "31":
							case "32":
							case "33": break;
							default  : continue;
						  }
                        }
                        info.NumTipoDoc = i2;
                        break documentos;
                    }
                }
                break;
            }
        }
	
        // The loop ran to the end without breaking, so no entry matched.
        if(i2 >= parametros.Documento.size()) 
		{
            info.MsgErro = "Arquivo tem conteúdo inválido!";
            deve_renovar = true;
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo4:" + info.MsgErro);
            return false;
        }

        // Para todo tipo de documento
		Cabecalhos.InformacoesAdicionais_Convenio5795_32bits.LerRegistroFIXO(new byte[10000]);

        tam = Cabecalhos.InformacoesAdicionais_Convenio5795_32bits.GerarRegistroFIXO_String().length();

        byte[] RegistroFIXO = new byte[tam];

        // Only files of these two modes carry the generic header and a possible earlier stamp, so
        // only they are read through LerCabecalhoGenerico.
        if(DocAtual.Processamento==parametros.PROC_ESPECIAL || DocAtual.Processamento==parametros.PROC_PADRAO) 
		{

            ShortByReference rTemComprovante = new ShortByReference();
            ShortByReference rDeveCarimbar   = new ShortByReference();

            // The library writes the file's receipt text to SAIDA_COMPROVANTE.TXT in the current
            // directory, reports the two flags and fills RegistroFIXO with the fixed record.
            if(0 != Principal.ted_lib.LerCabecalhoGenerico(info.Arquivo, "SAIDA_COMPROVANTE.TXT", Global.DiretorioCorrente, rTemComprovante, rDeveCarimbar, RegistroFIXO, MsgErro, Global.TamMsgErro)) 
			{
                info.MsgErro = diversos.ByteToString(MsgErro);
                Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo5:" + info.MsgErro);
                return false;
            }

            // Copied from shorts into ints; PrepararEnvio and GravarCarimbo test them only for
            // zero or nonzero.
            info.TemComprovante = rTemComprovante.getValue();
            info.DeveCarimbar   = rDeveCarimbar.getValue();

            Cabecalhos.InformacoesAdicionais_Convenio5795_32bits.LerRegistroFIXO(RegistroFIXO);
            Principal.ted_lib.EventoLog(3, "Versao Carimbo " + Cabecalhos.CarimboTED.VersaoLayoutCarimbo);

            String NumeroProtocoloTransmissaoCompleto;

            // Layout "02" keeps a protocol extension apart from the number; a blank extension
            // becomes 0. Example: extension "12" and number "3456789" give "123456789", while a
            // blank extension gives "03456789".
            if(Cabecalhos.CarimboTED.VersaoLayoutCarimbo.equals("02"))
            {
                String strExt = Cabecalhos.CarimboTED.ExtensaoProtocoloTransmissaoNoCarimbo;

                int Ext;

                if(strExt.trim().equals(""))
                    Ext = 0;
                else
                    Ext = Integer.parseInt(strExt);

                NumeroProtocoloTransmissaoCompleto = String.format("%d", Ext) + Cabecalhos.CarimboTED.NumeroProtocoloTransmissao;
            }
            else
            {
                NumeroProtocoloTransmissaoCompleto = Cabecalhos.CarimboTED.NumeroProtocoloTransmissao;
            }

            // A non-blank layout version means the file already carries a stamp. Only MsgErro is
            // filled here; the method goes on, and its result does not depend on this message.
            if((!Cabecalhos.CarimboTED.VersaoLayoutCarimbo.trim().equals(""))) // se existe um carimbo de tranmissão
            {
                // The stored date is year first and is shown as dd/mm/yyyy; the stored time HHmmss
                // is shown as HH:MM:SS.
                info.MsgErro = "Este arquivo já foi enviado em " +
                    Cabecalhos.CarimboTED.DataTransmissao.substring(6, 8) + "/" + Cabecalhos.CarimboTED.DataTransmissao.substring(4, 6) + "/" + Cabecalhos.CarimboTED.DataTransmissao.substring(0, 4) + " as "
                    + Cabecalhos.CarimboTED.HoraTransmissao.substring(0, 2) + ":" + Cabecalhos.CarimboTED.HoraTransmissao.substring(2, 4) + ":" + Cabecalhos.CarimboTED.HoraTransmissao.substring(4, 6)
                    + "\n" + "para " + Cabecalhos.CarimboTED.OrgaoDestino.trim() + " " + Cabecalhos.CarimboTED.EstadoDestino.trim() + "\n"
                    + "com protocolo número " + NumeroProtocoloTransmissaoCompleto.trim();

                if(!Cabecalhos.CarimboTED.CodigoRemetente.trim().equals("")) 
				{
                    info.MsgErro = info.MsgErro + " pelo remetente " + Cabecalhos.CarimboTED.CodigoRemetente.trim();

                    if(!Cabecalhos.CarimboTED.ExtensaoCodigoRemetente.trim().equals(""))
                        info.MsgErro = info.MsgErro + "  " + Cabecalhos.CarimboTED.ExtensaoCodigoRemetente.trim() + ".";
                    else
                        info.MsgErro = info.MsgErro + ".";
                } 
				else
                    info.MsgErro = info.MsgErro + ".";
            }

            // UF, IE and reference dates are kept only for the two convention types; for others
            // they are blanked, and the blank IE_Contribuinte later keeps LerRecibo from computing
            // the extra key.
            if(!DocAtual.tipo.equals("CONV5795-32b") && !DocAtual.tipo.equals("CONV579532v2")) 
			{
                info.UF_Contribuinte = "";
                info.IE_Contribuinte = "";
                info.DataInicial_Referencia = "";
                info.DataFinal_Referencia = "";
                InfoUpload.ChaveTransmissaoSintegra = "";
		  	}
            else 
			{
                info.UF_Contribuinte        = Cabecalhos.InformacoesAdicionais_Convenio5795_32bits.UF;
                info.IE_Contribuinte        = Cabecalhos.InformacoesAdicionais_Convenio5795_32bits.IE;
                info.DataInicial_Referencia = Cabecalhos.Cabecalho_CONVENIO_TXT.DataInicial;
                info.DataFinal_Referencia   = Cabecalhos.Cabecalho_CONVENIO_TXT.DataFinal;
		  	}

            // Versions are read from the six characters at offsets 44 and 83 of the header, which
            // must therefore be at least 89 characters long.
            info.VersaoDocumento  = ConverterVersao(info.Cabecalho.substring( 44, 50));
            info.VersaoGerarMidia = ConverterVersao(info.Cabecalho.substring( 83, 89));
        }

        // A position of 9999 or more turns the check off; otherwise the eight characters at
        // PosicaoCRC are compared with StringCRC and any difference rejects the file.
        if(DocAtual.PosicaoCRC < 9999) 
		{
            String StringCRCLido = linha.substring(DocAtual.PosicaoCRC, DocAtual.PosicaoCRC + 8);

            if(!StringCRCLido.equals(StringCRC.toString())) {
                info.MsgErro = "Cabeçalho com CRC inválido!";
                Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo6:" + info.MsgErro);
                return false;
            }
        }

        // Se for esperado Arquivo com Autenticação Mecânica
        if(DocAtual.Processamento == parametros.PROC_ESPECIAL) 
		{
            // Character 27 must be '0' or '1' to set AutenticacaoEspecial; any other value rejects
            // the file, and the description comes from characters 29 to 42.
            String car = info.Cabecalho.substring(27, 28);

            if(car.equals("0"))
                info.AutenticacaoEspecial = false;
            else if(car.equals("1"))
                info.AutenticacaoEspecial = true;
            else 
			{
                info.MsgErro = "Problemas no formato do arquivo!";
                Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo7:" + info.MsgErro);
                return false;
            }

            info.DescricaoDocumento = info.Cabecalho.substring(29, 43).trim();
        }
        else
            info.DescricaoDocumento = parametros.Documento.get(info.NumTipoDoc).Descricao;

        info.NomeDoc = parametros.Documento.get(info.NumTipoDoc).tipo;

        // Destination UF comes from field 9 of a SPED header, is fixed for RS types, is blank when
        // PosicaoInicialUF is 9999, and otherwise is the two characters at that position.
        if(DocAtual.Processamento == parametros.PROC_SPED_FISCAL)
        {
            info.NomeUFSefa = campos[9];

            info.ParamsSpedFiscal = campos;
        }
        else
        if(parametros.Documento.get(info.NumTipoDoc).Eh_RS)
		{
            info.NomeUFSefa = "RS";
        }
        else
        if(parametros.Documento.get(info.NumTipoDoc).PosicaoInicialUF == 9999)
		{
            info.NomeUFSefa = "  ";
        }
        else
        {
            info.NomeUFSefa = linha.substring(parametros.Documento.get(info.NumTipoDoc).PosicaoInicialUF,
                                              parametros.Documento.get(info.NumTipoDoc).PosicaoInicialUF + 2);
        }
        //  Se o Estado for nenhum ( "  ") então existe outro algoritmo para obter a sefaze de destino
        if(info.NomeUFSefa.equals("  ")) 
		{
            info.NumSefa = -1;

            for(i2=0; i2 < parametros.SEFA.size(); i2++)
            {
                for(int j=0; j < parametros.SEFA.get(i2).TipoDocumento.size(); j++)
                {
                    if(parametros.SEFA.get(i2).TipoDocumento.get(j).equals(info.NomeDoc))
                    {
                        if(!parametros.SEFA.get(i2).TipoDocumento.get(j).equals("CONV5795-32b") &&
                            !parametros.SEFA.get(i2).TipoDocumento.get(j).equals("CONV579532v2"))
                        {
                            // Types other than the two convention layouts need no contributor-UF
                            // check.
                            PodeIncluir = true;
                        }
                        else 
						{
                            int qual = parametros.BuscaInfoDocSefa(parametros.SEFA.get(i2).UF, parametros.SEFA.get(i2).TipoDocumento.get(j));

                            // TODAS accepts every contributor; OUTRAS accepts only when the
                            // contributor's UF differs from the agency's; UF_LOCAL only when they
                            // are equal. Example: contributor "SP" and agency "SP" under OUTRAS
                            // gives false, so the search moves on.
                            switch(parametros.InfoDocSefa.get(qual).TipoContribuintes)
                            {
                            case parametros.CONTRIBUINTES_DE_TODAS_UFS:
                                PodeIncluir = true;
                                break;
                            case parametros.CONTRIBUINTES_DE_OUTRAS_UFS:
                                if(info.UF_Contribuinte.equals(parametros.SEFA.get(i2).UF))
                                    PodeIncluir = false;
                                else
                                    PodeIncluir = true;
                                break;
                            case parametros.CONTRIBUINTES_DA_UF_LOCAL:
                                if(info.UF_Contribuinte.equals(parametros.SEFA.get(i2).UF))
                                    PodeIncluir = true;
                                else
                                    PodeIncluir = false;
                                break;
                            }
                        }

                        if(PodeIncluir)
                        {
                            return true;
                        }
                    }
                }
            }

            info.MsgErro = "Não existem órgãos cadastrados que aceitam documentos do tipo " + info.NomeDoc + "!";
            deve_renovar = true;

            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo8:" + info.MsgErro);
            return false;
        }

        // Empty-bodied loop that stops at the first DadoUF entry whose Sigla equals the
        // destination; reaching the end means the UF is unknown.
        for(i2 = 0; (i2 < parametros.DadoUF.size()) && !info.NomeUFSefa.equals(parametros.DadoUF.get(i2).Sigla); i2++) ;

        if(i2 >= parametros.DadoUF.size()) 
		{
            info.MsgErro = "Não achou o destino na tabela de configuração.";
            deve_renovar = true;
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo9:" + info.MsgErro);
            return false;
        }

        // Picks the first agency for that UF; only that one is tested for the document type below.
        for(i2=0; i2 < parametros.SEFA.size(); i2++) 
		{
            if(parametros.SEFA.get(i2).UF.equals(info.NomeUFSefa)) 
			{
                info.NumSefa = i2;
                break;
            }
        }

        if(i2 >= parametros.SEFA.size()) 
		{
            info.MsgErro = "Este arquivo é destinado a " + info.NomeUFSefa + ".\n" +
                "Mas atualmente " + info.NomeUFSefa + " não recebe documentos pela internet!";
            deve_renovar = true;
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo10:" + info.MsgErro);
            return false;
        }

        int j;
        // The document type must be listed for the chosen agency; j reaching the end means it is
        // not.
        for(j=0; j < parametros.SEFA.get(i2).TipoDocumento.size(); j++) 
		{
            if(parametros.SEFA.get(i2).TipoDocumento.get(j).equals(info.NomeDoc)) 
			{
                break;
            }
        }

        if(j >= parametros.SEFA.get(i2).TipoDocumento.size()) 
		{
            info.MsgErro = "Este arquivo é destinado a " + parametros.NomeExtensoSefa(i2) + ".\n" +
                "Mas atualmente este órgão não recebe documentos " + info.DescricaoDocumento + " pela internet!";
            deve_renovar = true;
            Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo11:" + info.MsgErro);
            return false;
        }

        Principal.ted_lib.EventoLog(3, "  retorno ExaminarArquivo12: true");
        return true;
    }

//----------------------------------------------------------------------------------------------------
    public static boolean IniciarSessao()
    {
        byte[] SenhaTedServerInterno = new byte[20];
        byte[] MsgErroExterno = new byte[Global.TamMsgErro];
        byte[] NomeUsuario = new byte[100];
        byte[] NomeComputador = new byte[100];
        byte[] NomeSistemaOperacional = new byte[100];
        byte[] NumeroDeSerieDiscoTED = new byte[100];

        Principal.ted_lib.EventoLog(3, "IniciarSessao()");
        InfoUpload.Etapa = ESTABELECE_SESSAO;
        // Starts as a permanent error, so every early return reports that level unless a library
        // code below replaces it.
        InfoUpload.GravidadeErro = ERRO_PERMANENTE;
        InfoUpload.DeveInterromper = false;

        // Reset so VerEstatistica can tell that no identification state has arrived for this
        // session yet.
        InfoUpload.UltimoEstadoIdentificacao = NENHUM_ESTADO;
        Principal.ted_lib.EventoLog(3, "  1.UltimoEstadoIdentificacao: " + ObterEstado(InfoUpload.UltimoEstadoIdentificacao));
        // Only the disk serial from this call is used, as id_ted; the other buffers are required
        // by the call.
        if (0 != Principal.ted_lib.InformacoesAdicionais(NomeUsuario, NomeUsuario.length,
                NomeComputador, NomeComputador.length,
                NomeSistemaOperacional, NomeSistemaOperacional.length,
                NumeroDeSerieDiscoTED, NumeroDeSerieDiscoTED.length,
                MsgErroExterno, Global.TamMsgErro))
        {
            InfoUpload.MsgErro = diversos.ByteToString(MsgErroExterno);
            Principal.ted_lib.EventoLog(3, "  retorno IniciarSessao1: " + InfoUpload.MsgErro);
            return false;
        }
        InfoUpload.id_ted = diversos.ByteToString(NumeroDeSerieDiscoTED);
        // The same version text appears in every envelope builder; all places must change
        // together.
        InfoUpload.versao_ted = "5.5.2";
        AtualizaStatus(InfoUpload, "Transmitindo versão do TED");

        // Fixed name in the working directory; each session overwrites the previous request.
        String NomeArquivo = ted_client.NomeDiretorioTrabalho + File.separator + "IDENTIF.TXT";
        Writer Output = null;
        File file = new File(NomeArquivo);

        try 
		{
            Output = new BufferedWriter(new FileWriter(file));
        }
        catch(IOException e1) 
		{
            InfoUpload.MsgErro = "Não conseguiu criar " + NomeArquivo + " Erro: " + e1.getMessage();
            Principal.ted_lib.EventoLog(3, "  retorno IniciarSessao2:" + InfoUpload.MsgErro);

            return false;
        }

        String auxiliar;

        // With SincronizarSempre set the request reports parameter version 01.01.01 instead of the
        // loaded one.
        if(form_enviando.SincronizarSempre)
        {
            auxiliar =  "01"      + "." +
                        "01"   + "." +
                        "01";
        }
        else
        {
            auxiliar =  parametros.Maior_VersaoParametros      + "." +
                        parametros.Menor_VersaoParametros   + "." +
                        parametros.Revisao_VersaoParametros;
        }
        int valor = 0;

        // Checksum of the version text: each character's code is added to twice the running value.
        // For "01.01.01" the steps give 48, 145, 336, 720, 1489, 3024, 6096, 12241. An
        // eight-character text stays far below the int limit.
        for(int i2=0; i2 < auxiliar.length(); i2++) {
            valor = valor*2 + (int)(auxiliar.charAt(i2));
        }
        try 
		{
            // The request is one line: VERSAO;checksum;version;transmission address;document
            // type;sender.
            Output.write("VERSAO;" + valor + ";" + auxiliar + ";" +
                parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).EndTransmissao + ";" +
                InfoUpload.NomeDoc + ";" + InfoUpload.Remetente);
            Output.close();

        }
        catch(IOException e) 
		{
            InfoUpload.MsgErro = "Não conseguiu gravar e " + NomeArquivo + " Erro: " + e.getMessage();
            try { Output.close(); } catch(IOException e2) { }
            Principal.ted_lib.EventoLog(3, "  retorno IniciarSessao3:" + InfoUpload.MsgErro);

            return false;
        }

        // The 20-byte buffer is zero-filled and replaced by the configured password's bytes when
        // one exists, so its length then follows the password.
        byte val = 0;
        Arrays.fill(SenhaTedServerInterno, val);

        if(!parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SenhaTedServer.equals("")) {
            SenhaTedServerInterno = parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SenhaTedServer.getBytes();
		  }

        // On SSL the file location is left in InfoUpload for the SessaoSSL thread and the method
        // returns true at once; the outcome shows up later through SessaoSSL.isRunning and MsgErro
        // in VerEstatistica.
        if(InfoUpload.EhSSL)
        {
            InfoUpload.DiretorioArq_SSL = ted_client.NomeDiretorioTrabalho;
            InfoUpload.NomeArq_SSL = "IDENTIF.TXT";

            SessaoSSL thread = new SessaoSSL("SessaoSSL");
            thread.start();
            return true;
        }
        else
        {
            // Starts an asynchronous exchange in the library; a nonzero code is translated into a
            // severity and a message by enviar_aux.
            int resultado = Principal.ted_lib.m_spd_clnt_assincrono(parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).EndTransmissao,
                parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SEFA,
                SenhaTedServerInterno, InfoUpload.id_ted,
                InfoUpload.versao_ted, ted_client.NomeDiretorioTrabalho, "IDENTIF.TXT", null);

            if(resultado != 0) 
			{
                InfoUpload.GravidadeErro = enviar_aux.ObterGravidadeErro(resultado);
                InfoUpload.MsgErro = enviar_aux.ObterMsgErro(resultado);
                Principal.ted_lib.EventoLog(3, "  retorno IniciarSessao4:" + InfoUpload.MsgErro);
                return false;
            }
        }

        Principal.ted_lib.EventoLog(3, "  retorno IniciarSessao5: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
    public static boolean ConcluirInicioSecao()
    {
        String MsgErro;
        String Buf = null;
        byte[] MsgErroExterno = new byte[Global.TamMsgErro];
        BufferedReader arq = null;

        Principal.ted_lib.EventoLog(3, "ConcluirInicioSecao()");
        // Se ocorreu um erro indicando que é preciso renovar o certificado
        if(InfoUpload.GravidadeErro == ERRO_SSL) {
            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao1: " + InfoUpload.MsgErro);

            return false;
        }
        // From here on any failure is reported as permanent.
        InfoUpload.GravidadeErro = ERRO_PERMANENTE;

        AtualizaStatus(InfoUpload, "Verificando versão do TED...");

        // Sets InfoUpload.ArquivoRecibo to the reply file read below.
        if(!ResultadoTransmissao(InfoUpload)) 
		{
            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao2: " + InfoUpload.MsgErro);

            return false;
        }

        MsgErro = "ao tentar abrir " + InfoUpload.ArquivoRecibo;

        try 
		{
            arq = new BufferedReader(new FileReader(InfoUpload.ArquivoRecibo));
        } 
		catch(IOException e) 
		{
            InfoUpload.MsgErro = "Erro " + e.getMessage() + MsgErro;
            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao3: " + InfoUpload.MsgErro);
            return false;
        }

        try 
		{
            Buf = arq.readLine();
        } 
		catch(IOException e) 
		{
            InfoUpload.MsgErro = "Erro " + e.getMessage() + MsgErro;
            try { arq.close(); } catch(IOException e2) { }

            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao4: " + InfoUpload.MsgErro);

            return false;
        }

        try 
		{
            arq.close();
        } 
		catch(IOException e) 
		{
            InfoUpload.MsgErro = "Erro " + e.getMessage() + MsgErro;

            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao5: " + InfoUpload.MsgErro);
            return false;
        }

        // The reply is ';'-separated and must have at least four fields: 1 to 3 become the version
        // fields, and the optional field 4 is the server's parameter version. Example: "R;a;b;c;d"
        // stores a, b and c and tests d.
        String[] campo = Buf.split(";");

        enviar_aux.UltimaVersao = campo[1];
        enviar_aux.TrocarVersao = campo[2];
        enviar_aux.UltimaVersaoPermitida = campo[3];

        // Without field 4 the session fails with the message below.
        if (campo.length > 4)
        {
            String NovaVersaoParametros = campo[4];
 
            AtualizaStatus(InfoUpload, "Abrindo arquivo de parâmetros...");
            // Se versão dos parâmetros do servidor é mais nova que a do cliente

            if(parametros.TestarVersaoParametros(NovaVersaoParametros) < 0) 
			{

                // Receber os novos parâmetros e gravá-los em parametros.dat
                int resultado = Principal.ted_lib.ReceberNovosParametros(InfoUpload.ArquivoRecibo,
                            Global.DiretorioCorrente + File.separator + "parametros.dat", MsgErroExterno, Global.TamMsgErro);

                //Se não deu para substituição dos parametros do TED
                if(resultado!=0) 
				{
                    InfoUpload.MsgErro = diversos.ByteToString(MsgErroExterno);
                    Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao7: " + InfoUpload.MsgErro);
                    return false;
                }

                //Ler o arquivo com novos parametros
                if(!parametros.LerParametro(Global.DiretorioCorrente + File.separator + "parametros.dat")) 
				{
                    InfoUpload.MsgErro = parametros.MsgErro;
                    Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao8: " + InfoUpload.MsgErro);
                    return false;
                }
            }
            Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao9: true");
            return true;
        }

        InfoUpload.MsgErro = "Não recebeu a versão do arquivo de parâmetros do sistema SERVIDOR.";

        Principal.ted_lib.EventoLog(3, "  retorno ConcluirInicioSecao6: " + InfoUpload.MsgErro);
        return false;
    }
//----------------------------------------------------------------------------------------------------
    public static boolean TestarVersaoMinima(TEnviar info)
    {
        AtualizaStatus(info, "Verificando versão do TED");

        if(diversos.TestarVersaoTED(enviar_aux.UltimaVersao) != 0)
            if(diversos.TestarVersaoTED(enviar_aux.UltimaVersaoPermitida) < 0) 
			{
                if(info.EhAgenda)
                    info.MsgErro = "A versão desse programa de transmissão não pode mais ser utilizada.\n"
                        + "Providencie a instalação da nova versão.\n"
                        + "Para maiores informações consulte a página\n" + parametros.SEFA.get(info.NumSefa).EndAtualizacao;
                else
                {
                    info.MsgErro = "";
                    // The dialog reads the update address from this static label, so it is set
                    // before the form is built.
                    form_msg_versao_nao.lbl_URL_Atualizacao.setText(parametros.SEFA.get(info.NumSefa).EndAtualizacao);

                    try 
					{
                        form_msg_versao_nao dialog = new form_msg_versao_nao();
                        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                        dialog.setModal(true);
                        dialog.setLocationRelativeTo(null);                                        // Centraliza o form no MONITOR
                        dialog.setVisible(true);
                    }
                    catch(Exception e1) 
					{
                        e1.printStackTrace();
                    }
                }
                return false;
            }
        return true;
    }
//----------------------------------------------------------------------------------------------------
    public static boolean TestarVersaoAgendamento(String versao_agendada) 
	{
        if(versao_agendada.equals("")) {
            return false;
		  }

        String[] vMinima = Global.VersaoMinimaTEDparaAgendamento.split("\\.");
        String[] vAgenda = versao_agendada.split("\\.");

        if(Integer.parseInt(vMinima[0]) > Integer.parseInt(vAgenda[0])) {
            return false;
		  }
        if(Integer.parseInt(vMinima[0]) < Integer.parseInt(vAgenda[0])) {
            return true;
		  }

        if(Integer.parseInt(vMinima[1]) > Integer.parseInt(vAgenda[1])) {
            return false;
		  }
        if(Integer.parseInt(vMinima[1]) < Integer.parseInt(vAgenda[1])) {
            return true;
		  }

        if(Integer.parseInt(vMinima[2]) > Integer.parseInt(vAgenda[2])) {
            return false;
		  }

        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean CriaParametrosValidador(TEnviar info)
    {
        AtualizaStatus(info, "Criando Arquivo para Validador");
        info.ArquivoValidador = Global.DiretorioCorrente + File.separator + "PARAM.TXT";
        info.MsgErro = "ao tentar criar " + info.ArquivoValidador;
        String linha = String.format("%-8s%-12s%-128s%-70s%-70s%-70s%-30s",
            "PARAM",
            parametros.Documento.get(info.NumTipoDoc).tipo, info.Arquivo, ted_client.EmailContribuinte,
            parametros.InfoDocSefa.get(info.IndiceDocSefa).EndConsulta, parametros.SEFA.get(info.NumSefa).Orgao,
            parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Nome);
        Writer Output = null;
        File file = new File(info.ArquivoValidador);

        try 
		{
            Output = new BufferedWriter(new FileWriter(file));
            Output.write(linha);
            Output.close();
            return true;
        }
        catch(IOException e1) {
            InfoUpload.MsgErro = "Não conseguiu criar " + info.ArquivoValidador + " Erro: " + e1.getMessage();
            return false;
        }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean ExecutaValidador(TEnviar info)
    {
        AtualizaStatus(info, "Executando Validador");

        String NomeProgramaValidador = parametros.Documento.get(info.NumTipoDoc).Validacao;
        info.MsgErro = "ao tentar executar " + Global.DiretorioCorrente + File.separator + NomeProgramaValidador;

        try 
		{
            Runtime rt = Runtime.getRuntime();
            Process pr = rt.exec(Global.DiretorioCorrente + File.separator + NomeProgramaValidador);

            BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));

            String line = null;

            // Reading output to the end before waitFor keeps the child from blocking on a full
            // output pipe.
            while((line = input.readLine()) != null) 
			{
                System.out.println(line);
            }

            int exitVal = pr.waitFor();
            Principal.ted_lib.EventoLog(3, "  Encerrou Validador com retorno: " + exitVal);
        }
        catch(Exception e) 
		{
            info.MsgErro = "Ocorreu um erro ao executar o programa validador: " + e.getMessage();
            return false;
        }
        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean ResultadoValidador(TEnviar info)
    {
        byte[] Buffer = new byte[2000];
        IntByReference Lido = new IntByReference();
        byte[] MsgErro = new byte[Global.TamMsgErro];
        BufferedReader arq = null;
        String linha;

        AtualizaStatus(info, "Obtendo resultado do validador");
        info.MsgErro = "ao tentar abrir " + info.ArquivoValidador;
        try {
            arq = new BufferedReader(new FileReader(info.ArquivoValidador));
        } catch(FileNotFoundException e) {
            return false;
        }
        try {
            // The first line is read and discarded; only the second one is compared with "OK".
            linha = arq.readLine();
            linha = arq.readLine();
            arq.close();
        } catch(IOException e) {
            info.MsgErro = "Erro de leitura no " + info.ArquivoValidador;
            return false;
        }
        new File(info.ArquivoValidador).delete();
        info.ArquivoComprovante = Global.DiretorioCorrente + File.separator + "SAIDA.TXT";
        String novo_arquivo;
        int tam = Buffer.length;
        if(linha.equals("OK")) {
			// A unique name in the working directory, so copies from different runs do not
			// overwrite each other.
			novo_arquivo = ted_client.NomeDiretorioTrabalho + File.separator + Agenda.CriarNomeUnico() + ".DAT";
			if(0 != Principal.ted_lib.AbrirArquivoBinario(info.ArquivoComprovante, MsgErro, Global.TamMsgErro))
			{
			  info.MsgErro = diversos.ByteToString(MsgErro);
	          return false;
			}
			if(0 != Principal.ted_lib.CriarArquivoEncripto(novo_arquivo, MsgErro, Global.TamMsgErro))
			{
			  info.MsgErro = diversos.ByteToString(MsgErro);
			  Principal.ted_lib.FecharArquivoBinario();
			  return false;
			}
            // Copies while the library reports a positive byte count; zero or a negative result
            // ends the loop and both files are closed.
            while(0 < Principal.ted_lib.LerRegistroArquivo(Buffer, tam, MsgErro, Global.TamMsgErro, Lido)) 
			{
                linha = diversos.NBytesToString(Buffer, Lido.getValue());
                if(0 != Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro)) 
				{
                    info.MsgErro = diversos.ByteToString(MsgErro);
                    Principal.ted_lib.FecharArquivoBinario();
                    Principal.ted_lib.FecharArquivoEncripto();
                    return false;
                }
            }
            Principal.ted_lib.FecharArquivoBinario();
            Principal.ted_lib.FecharArquivoEncripto();
            // The plain validator output is removed once its encrypted copy exists.
            new File(info.ArquivoComprovante).delete();
            info.ArquivoComprovante = novo_arquivo;
            return true;
        } 
		else
		{
            if(0 != Principal.ted_lib.AbrirArquivoBinario(info.ArquivoComprovante,MsgErro, Global.TamMsgErro))
            {
                info.MsgErro = diversos.ByteToString(MsgErro);
                return false;
            }
            //  Mostrar na tela os erros encontrados pelo validador
            String linhas = "";

            while(0 < Principal.ted_lib.LerRegistroArquivo(Buffer, tam, MsgErro, Global.TamMsgErro, Lido)) 
			{
                linha = diversos.NBytesToString(Buffer, Lido.getValue());
                linhas += linha + "\n";
            }

            // An empty message tells the caller that the dialog already showed the errors.
            info.MsgErro = "";

            try {
                form_validacao dialog = new form_validacao();
                dialog.setTitle("Erro de Validação!");
                dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                dialog.setModal(true);
                dialog.textArea_Texto.setText(linhas);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            } catch(Exception e1) {
                e1.printStackTrace();
            }
            new File(info.ArquivoComprovante).delete();
            Principal.ted_lib.FecharArquivoBinario();
            return false;
        }
    }
//----------------------------------------------------------------------------------------------------
    private static void GerarChaveAleatoria(TEnviar info)
    {
        SecureRandom diceRoller = new SecureRandom();

        info.ChaveAleatoria = Integer.toString(diceRoller.nextInt(9) + 1).trim();

        for(int i = 0; i < 7; i++) {
            info.ChaveAleatoria = info.ChaveAleatoria + Integer.toString(diceRoller.nextInt(10)).trim();
		  }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean ConstruirEnvelopeGIA(TEnviar info, String usuario, String senha)
    {
        String TipoDocumento, Fixo, NumeroProtocoloTransmissao;
        String Sequencia, TamanhoRegistro, QuantidadeBytes;
        String Chave, Email, NumeroDeSerieDiscoTED, DataEntrega;
        String HoraEntrega, NomeArquivo;
        byte[] MsgErro = new byte[Global.TamMsgErro];
        BufferedReader arq = null;
        int NumRegistros;

        AtualizaStatus(info, "Gerando cabeçalho de transmissão");

        info.Remetente = usuario;
        info.MsgErro = "ao tentar abrir " + info.Arquivo;
        NumRegistros = 0;

        try 
		{
            arq = new BufferedReader(new FileReader(info.Arquivo));
        }
		catch(IOException e) 
		{
            info.MsgErro = "Não conseguiu abrir " + info.Arquivo + ". Deu erro: " + e.getMessage();
            return false;
        }

        try 
		{
            // Counts lines, not bytes; the count feeds the declared byte total below.
            while(arq.readLine() != null) 
			{
                NumRegistros++;
            }

            arq.close();
        }
        catch(IOException e) 
		{
            info.MsgErro = "Erro de leitura em " + info.Arquivo + " Erro: " + e.getMessage();
            return false;
        }

        Fixo = String.format("%-4s", "AAAA");
        DataEntrega = String.format("%-8s", " ");
        HoraEntrega = String.format("%-6s", " ");

        // Placeholder protocol: the document class followed by six zeros, left for the server to
        // fill.
        NumeroProtocoloTransmissao = String.format("%s%06d", parametros.Documento.get(info.NumTipoDoc).Classe, 0);
        Sequencia = String.format("%04d", 0);
        TipoDocumento = String.format("%-12s", parametros.Documento.get(info.NumTipoDoc).tipo);
        // Pads and cuts the e-mail to exactly 70 characters, so a long address cannot shift later
        // fields.
        Email = String.format("%-70.70s", ted_client.EmailContribuinte);
        Chave = String.format("%-8s", info.ChaveAleatoria);
        NomeArquivo = String.format("%-8s", " ");
        // Declared total is one record more than the line count, times the record length: 10 lines
        // of 128 bytes give 11 × 128 = 1408, written "0001408".
        QuantidadeBytes = String.format("%07d", (NumRegistros + 1) * parametros.Documento.get(info.NumTipoDoc).TamRegistro);
        TamanhoRegistro = String.format("%05d", parametros.Documento.get(info.NumTipoDoc).TamRegistro);

        info.Envelope = Fixo + DataEntrega + HoraEntrega + NumeroProtocoloTransmissao + Sequencia + TipoDocumento + Email + Chave + NomeArquivo + QuantidadeBytes + TamanhoRegistro;

        info.ArquivoParaEncriptar = info.Arquivo;

        byte[] bNomeUsuario = new byte[100];
        byte[] bNomeComputador = new byte[100];
        byte[] bNomeSistemaOperacional = new byte[100];
        byte[] bNumeroDeSerieDiscoTED = new byte[100];

        if(0 != Principal.ted_lib.InformacoesAdicionais(bNomeUsuario, bNomeUsuario.length, bNomeComputador,
                    bNomeComputador.length, bNomeSistemaOperacional, bNomeSistemaOperacional.length,
                    bNumeroDeSerieDiscoTED, bNumeroDeSerieDiscoTED.length, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        // The serial is padded to eight characters but not cut.
        NumeroDeSerieDiscoTED = String.format("%-8s", diversos.ByteToString(bNumeroDeSerieDiscoTED));
        info.id_ted = NumeroDeSerieDiscoTED;
        info.versao_ted = "5.5.2";
        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean ConstruirEnvelopePRN(TEnviar info, String usuario, String senha)
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];
        String CodigoRemetente, NumeroProtocoloTransmissao, IndicadorTesteProducao;
        String TipoRemetente, IndicadorTesteProducaoRemetente, IndentificacaoSistema;
        String TipoDocumento, Chave, DataRecebimento, HoraRecebimento, ReciboSintegra;
        String VersaoDocumento, ReleaseDocumento, NomeArquivoZIP, TamanhoArquivoZIP;
        String DataHoraGravacaoArquivoZip, CaminhoArquivo, NomeArquivoTXT, TamanhoArquivoTXT;
        String DataHoraArquivoTXT, TamanhoArquivoTXT_Extensao, Reservado, Email;
        String NomeUsuario, NomeComputador, NomeSistemaOperacional, VersaoTED;
        String NumeroDeSerieDiscoTED, TelefoneProvedor, NomeUsuarioProvedor, NomeMaquinaInternet;
        String VersaoParametros, ClasseDocumento, ProtocoloSintegra, AssinaturaSenha;
        String ComplementoRelease, UnidadeFederacao, InscricaoEstadual, CNPJ, auxiliar;
        String IP_MaquinaInternet;

        int i1, j;

        AtualizaStatus(info, "Gerando cabeçalho de transmissão");

        info.Remetente = usuario;

        byte[] bNomeUsuario = new byte[100];
        byte[] bNomeComputador = new byte[100];
        byte[] bNomeSistemaOperacional = new byte[100];
        byte[] bNumeroDeSerieDiscoTED = new byte[100];

        if(0 != Principal.ted_lib.InformacoesAdicionais(bNomeUsuario, bNomeUsuario.length, bNomeComputador,
                bNomeComputador.length, bNomeSistemaOperacional, bNomeSistemaOperacional.length,
                bNumeroDeSerieDiscoTED, bNumeroDeSerieDiscoTED.length, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        File f = new File(info.Arquivo);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        CodigoRemetente = String.format("%-20.20s", usuario);
        NumeroProtocoloTransmissao = String.format("%-7s", " ");
        TipoRemetente = String.format("%-17s", " ");
        IndicadorTesteProducaoRemetente = String.format("%-1s", " ");
        IndentificacaoSistema = String.format("%-12s", "TED");
        TipoDocumento = String.format("%-12s", parametros.Documento.get(info.NumTipoDoc).tipo);
        // One character marks a test ("T") or production ("P") sending.
        if(info.EhTeste)
            IndicadorTesteProducao = "T";
        else
            IndicadorTesteProducao = "P";

        Chave = String.format("%-8s", info.ChaveAleatoria);
        DataRecebimento = String.format("%-8s", " ");
        HoraRecebimento = String.format("%-6s", " ");
        ReciboSintegra = String.format("%-4s", " ");
        ProtocoloSintegra = String.format("%-6s", " ");

        if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_SPED_FISCAL)
        {
            // The three characters of COD_VER each become a two-digit field: "003" gives "00",
            // "00" and "03".
            VersaoDocumento = String.format("%-2s", "0" + info.ParamsSpedFiscal[EFD_COD_VER].substring(0,1) );
            ReleaseDocumento = String.format("%-2s", "0" + info.ParamsSpedFiscal[EFD_COD_VER].substring(1,2));
            ComplementoRelease = String.format("%-2s", "0" + info.ParamsSpedFiscal[EFD_COD_VER].substring(2,3));
            UnidadeFederacao = String.format("%-2s", info.ParamsSpedFiscal[EFD_UF]);
            InscricaoEstadual = String.format("%-14s", info.ParamsSpedFiscal[EFD_IE]);
            CNPJ = String.format("%-14s", info.ParamsSpedFiscal[EFD_CNPJ]);
        }
        else
        {
            // These two types carry their version, release and complement as two characters each
            // at offsets 7, 9 and 11 of the header.
            if(parametros.Documento.get(info.NumTipoDoc).tipo.equals("SICOPI") || parametros.Documento.get(info.NumTipoDoc).tipo.equals("VAREJO"))
            {
                VersaoDocumento = String.format("%-2s", info.Cabecalho.substring(7, 9));
                ReleaseDocumento = String.format("%-2s", info.Cabecalho.substring(9, 11));
                ComplementoRelease = String.format("%-2s", info.Cabecalho.substring(11, 13));
            }
            else
            {
                VersaoDocumento = String.format("%-2s", " ");
                ReleaseDocumento = String.format("%-2s", " ");
                ComplementoRelease = String.format("%-2s", " ");
            }
            UnidadeFederacao = String.format("%-2s", " ");
            InscricaoEstadual = String.format("%-14s", " ");
            CNPJ = String.format("%-14s", " ");
        }

        NomeArquivoZIP = String.format("%-12s", " ");
        TamanhoArquivoZIP = String.format("%-8s", " ");
        DataHoraGravacaoArquivoZip = String.format("%-19s", " ");
        CaminhoArquivo = String.format("%-60.60s", f.getParent());
        NomeArquivoTXT = String.format("%-12.12s", f.getName());
        if(NomeArquivoTXT.length() > 12)
            NomeArquivoTXT = NomeArquivoTXT.substring(0, 12);

        IntByReference TamArquivo_ParteMenosSignificativa = new IntByReference();
        IntByReference TamArquivo_ParteMaisSignificativa = new IntByReference();
        
        // For SPED files the size comes from the library in two 32-bit halves; the low half fills
        // the nine-digit size field and the high half the nine-digit extension.
        if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_SPED_FISCAL)
        {
            if(0 != Principal.ted_lib.ObterTamanhoArquivo(info.Arquivo, TamArquivo_ParteMaisSignificativa, TamArquivo_ParteMenosSignificativa, MsgErro, Global.TamMsgErro))
            {
                info.MsgErro = diversos.ByteToString(MsgErro);
                return false;
            }

            TamanhoArquivoTXT = String.format("%09d", TamArquivo_ParteMenosSignificativa.getValue());
            DataHoraArquivoTXT = String.format( "%-19s", formatter.format(new File( info.Arquivo).lastModified()));
            TamanhoArquivoTXT_Extensao = String.format("%09d", TamArquivo_ParteMaisSignificativa.getValue());
        }
        else
        {
            TamanhoArquivoTXT = String.format("%09d", f.length());
            DataHoraArquivoTXT = String.format( "%-19s", formatter.format(new File( info.Arquivo).lastModified()));
            TamanhoArquivoTXT_Extensao = String.format("%-9s", " ");
        }

        // 143 spaces keep the later fields at their offsets.
        Reservado = String.format("%-143s", " ");

        byte[] bAssinaturaSenha = new byte[32];
        // The library writes the password's MD5 signature into 32 bytes, which become a
        // 32-character field.
        Principal.ted_lib.ObterAssinaturaMD5(senha, senha.length(), bAssinaturaSenha, bAssinaturaSenha.length);
        AssinaturaSenha = String.format("%-32s", diversos.ByteToString(bAssinaturaSenha));

        ClasseDocumento = String.format("%-1s", parametros.Documento.get(info.NumTipoDoc).Classe);
        Email = String.format("%-70.70s", ted_client.EmailContribuinte);
        NomeUsuario = String.format("%-20.20s", diversos.ByteToString(bNomeUsuario));
        NomeComputador = String.format("%-20.20s", diversos.ByteToString(bNomeComputador));
        NomeSistemaOperacional = String.format("%-71.71s", diversos.ByteToString(bNomeSistemaOperacional));
        if(NomeSistemaOperacional.length() > 71)
            NomeSistemaOperacional = NomeSistemaOperacional.substring(0, 71);
        VersaoTED = String.format("%-9s", "5.5.2");
        NumeroDeSerieDiscoTED = String.format("%-8s", diversos.ByteToString(bNumeroDeSerieDiscoTED));
        TelefoneProvedor = String.format("%-20s", " ");
        NomeMaquinaInternet = String.format("%-41s", " ");
        VersaoParametros = String.format("%-9s", parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros);

        // A non-empty password scrambles to 61 characters: the first 20 fill NomeUsuarioProvedor
        // and the remaining 41 fill NomeMaquinaInternet exactly. An empty one yields "", leaving
        // both fields as spaces.
        auxiliar = Embaralhar(senha);
        i1 = auxiliar.length();
        j = 20;

        if(i1 > j)
        {
            NomeUsuarioProvedor = String.format("%-" + j + "s", auxiliar.substring(0, j));
            NomeMaquinaInternet = String.format("%-41s", auxiliar.substring(j,i1));
        }
        else
        {
            NomeUsuarioProvedor = String.format("%-" + j + "s", auxiliar.substring(0, i1));
        }

        IP_MaquinaInternet = String.format("%-25s", " ");

        info.ArquivoParaEncriptar = info.Arquivo;

        // Field order defines the layout read by the server; changing any width moves every field
        // after it.
        info.Envelope = CodigoRemetente + NumeroProtocoloTransmissao + TipoRemetente + IndicadorTesteProducaoRemetente +
                IndentificacaoSistema + TipoDocumento + IndicadorTesteProducao + Chave + DataRecebimento + HoraRecebimento +
                ReciboSintegra + ProtocoloSintegra + VersaoDocumento + ReleaseDocumento + ComplementoRelease + UnidadeFederacao +
                InscricaoEstadual + CNPJ + NomeArquivoZIP + TamanhoArquivoZIP + DataHoraGravacaoArquivoZip + CaminhoArquivo +
                NomeArquivoTXT + TamanhoArquivoTXT + DataHoraArquivoTXT + TamanhoArquivoTXT_Extensao + Reservado +
                AssinaturaSenha + ClasseDocumento + Email + NomeUsuario + NomeComputador + NomeSistemaOperacional +
                VersaoTED + NumeroDeSerieDiscoTED + TelefoneProvedor + NomeUsuarioProvedor + NomeMaquinaInternet +
        		VersaoParametros + IP_MaquinaInternet;

        info.id_ted = NumeroDeSerieDiscoTED;
        info.versao_ted = VersaoTED;

        return true;
    }
//----------------------------------------------------------------------------------------------------
	private static String Embaralhar(String senha) {
		int mascara, i, j, k;
		Random diceRoller = new Random();
		int tam = 30;

		String aux = "";
		String saida2;

		j = senha.length();
		if (j > 0) {
			if (j > tam) {
				j = tam;
			}
			aux = String.format("%c", j + 13);

			for (i = 0; i < j; i++) {
				// nextInt(255) gives 0 to 254, so every filler fits in one ISO-8859-1 byte.
				k = diceRoller.nextInt(255);
				aux = aux + String.format("%c", k);
				k = senha.charAt(i);
				mascara = k & 3;
				switch(mascara) {
				case 0:
					mascara = 2;
					break;
				case 1:
					mascara = 3;
					break;
				case 2:
					mascara = 0;
					break;
				case 3:
					mascara = 1;
					break;
				}
				// Masking with 252 also drops bits above the low byte, so characters above 255
				// keep only their low byte's upper six bits.
				k = k & 252;
				k = k | mascara;
				aux = aux + String.format("%c", k);
			}

			for (i = j; i < tam; i++) {
				k = diceRoller.nextInt(255);
				aux = aux + String.format("%c", k);
				k = diceRoller.nextInt(255);
				aux = aux + String.format("%c", k);
			}

		}

		tam = aux.length();
		saida2 = "";
		// Copies characters from last to first, so the length character ends up last.
		for (i = 0; i < tam; i++) {
			saida2 = saida2 + aux.substring(tam - i - 1, tam - i);
		}
		return saida2;
	}
//----------------------------------------------------------------------------------------------------
    private static boolean ConstruirEnvelopeGENERICO(TEnviar info, String usuario, String senha)
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];
        String VersaoLayout, CodigoRemetente, NumeroProtocoloTransmissao;
        String TipoRemetente, IndentificacaoSistema, IndicadorTesteProducao;
        String Chave, DataRecebimento, HoraRecebimento, ClasseDocumento;
        String CaminhoArquivo, NomeArquivo, AssinaturaSenha, Email;
        String NomeUsuario, NomeComputador, NomeSistemaOperacional;
        String VersaoTED, NumeroDeSerieDiscoTED, TelefoneProvedor, NomeUsuarioProvedor;
        String NomeMaquinaInternet, VersaoParametros, IP_MaquinaInternet;
        String EnvelopeInvalido, ExtensaoCodigoRemetente, MD5Certificado;
        String ExtensaoProtocoloTransmissao, AreaReservada, auxiliar;

        int i1;

        AtualizaStatus(info, "Gerando cabeçalho de transmissão");

        info.Remetente = usuario;
        info.ArquivoParaEncriptar = info.Arquivo;
        File f = new File(info.Arquivo);

        byte[] bNomeUsuario = new byte[100];
        byte[] bNomeComputador = new byte[100];
        byte[] bNomeSistemaOperacional = new byte[100];
        byte[] bNumeroDeSerieDiscoTED = new byte[100];

        if(0 != Principal.ted_lib.InformacoesAdicionais(bNomeUsuario, bNomeUsuario.length, bNomeComputador,
                bNomeComputador.length, bNomeSistemaOperacional, bNomeSistemaOperacional.length,
                bNumeroDeSerieDiscoTED, bNumeroDeSerieDiscoTED.length, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        VersaoLayout = String.format("%-2s", "01");
        CodigoRemetente = String.format("%-20.20s", usuario);
        NumeroProtocoloTransmissao = String.format("%-7s", " ");
        TipoRemetente = String.format("%-17s", " ");
        IndentificacaoSistema = String.format("%-12s", "TED");

        if(info.EhTeste)
            IndicadorTesteProducao = "T";
        else
            IndicadorTesteProducao = "P";

        Chave = String.format("%-8s", info.ChaveAleatoria);
        DataRecebimento = String.format("%-8s", " ");
        HoraRecebimento = String.format("%-6s", " ");
        ClasseDocumento = String.format("%-1s", parametros.Documento.get(info.NumTipoDoc).Classe);
        CaminhoArquivo = String.format("%-60.60s", f.getParent());
        NomeArquivo = String.format("%-60.60s", f.getName());

        byte[] bAssinaturaSenha = new byte[32];
        Principal.ted_lib.ObterAssinaturaMD5(senha, senha.length(), bAssinaturaSenha, bAssinaturaSenha.length);
        AssinaturaSenha = String.format("%-32s", diversos.ByteToString(bAssinaturaSenha));

        Email = String.format("%-70.70s", ted_client.EmailContribuinte);
        NomeUsuario = String.format("%-20.20s", diversos.ByteToString(bNomeUsuario));
        NomeComputador = String.format("%-20.20s", diversos.ByteToString(bNomeComputador));
        NomeSistemaOperacional = String.format("%-71.71s", diversos.ByteToString(bNomeSistemaOperacional));
        VersaoTED = String.format("%-9s", "5.5.2");
        NumeroDeSerieDiscoTED = String.format("%-8s", diversos.ByteToString(bNumeroDeSerieDiscoTED));
        TelefoneProvedor = String.format("%-20s", " ");
        NomeUsuarioProvedor = String.format("%-20s", " ");
        NomeMaquinaInternet = String.format("%-41s", " ");
        VersaoParametros = String.format("%-9s",
        		parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros);

        auxiliar = Embaralhar(senha);
        i1 = auxiliar.length();
        if(i1 > 20)
        {
            NomeUsuarioProvedor = String.format("%-20s", auxiliar.substring(0, 20));
            NomeMaquinaInternet = String.format("%-41.41s", auxiliar.substring(20, i1));
        }
        else
        {
            NomeUsuarioProvedor = String.format("%-20s", auxiliar.substring(0, i1));
        }
        IP_MaquinaInternet = String.format("%-25s", " ");

        EnvelopeInvalido = String.format("%-1s", " ");
        // A sender code longer than 20 characters continues in the extension: a 25-character code
        // puts its first 20 in CodigoRemetente and the last 5, padded to 14, here.
        if(usuario.length() > 20)
            ExtensaoCodigoRemetente = String.format("%-14.14s", usuario.substring(20, usuario.length()));
        else
            ExtensaoCodigoRemetente = String.format("%-14s", " ");
        MD5Certificado = String.format("%-32s", " ");
        ExtensaoProtocoloTransmissao = String.format("%-6s", " ");
        AreaReservada = String.format("%-75s", " ");

        info.Envelope = VersaoLayout + CodigoRemetente + NumeroProtocoloTransmissao + TipoRemetente +
                    IndentificacaoSistema + IndicadorTesteProducao + Chave + DataRecebimento + HoraRecebimento +
                    ClasseDocumento + CaminhoArquivo + NomeArquivo + AssinaturaSenha + Email + NomeUsuario +
                    NomeComputador + NomeSistemaOperacional + VersaoTED + NumeroDeSerieDiscoTED +
                    TelefoneProvedor + NomeUsuarioProvedor + NomeMaquinaInternet + VersaoParametros +
                    IP_MaquinaInternet + EnvelopeInvalido + ExtensaoCodigoRemetente + MD5Certificado +
                    ExtensaoProtocoloTransmissao + AreaReservada;

        info.id_ted = NumeroDeSerieDiscoTED;
        info.versao_ted = VersaoTED;

        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean EncriptarArquivo(TEnviar info)
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];

        AtualizaStatus(info, "Encriptando Arquivo");
        info.DataArquivo = (new File(info.ArquivoParaEncriptar)).lastModified();

        IntByReference TamArquivo_ParteMenosSignificativa = new IntByReference();
        IntByReference TamArquivo_ParteMaisSignificativa = new IntByReference();

        if(0 != Principal.ted_lib.ObterTamanhoArquivo(info.Arquivo, TamArquivo_ParteMaisSignificativa, TamArquivo_ParteMenosSignificativa, MsgErro, Global.TamMsgErro))
        {
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        // The low half is masked to unsigned before the high half is scaled by 2^32: high 1 and
        // low -1 give 4294967296 + 4294967295 = 8589934591.
        info.TamanhoArquivo = (TamArquivo_ParteMaisSignificativa.getValue()*4294967296L)+(TamArquivo_ParteMenosSignificativa.getValue() & 0xFFFFFFFFL);

        // Definir letra da classe do documento ...
        int TipoEncriptacao;

        String LetraClasse;

        // ESPECIAL uses '_' with type 1, PADRAO its class with type 1, SPED its class with type 2,
        // and any other mode its class with type 0.
        if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) 
		{
            LetraClasse = "_";
            TipoEncriptacao = 1;
        } 
		else if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_PADRAO) 
		{
            LetraClasse = parametros.Documento.get(info.NumTipoDoc).Classe;
            TipoEncriptacao = 1;
        } 
		else if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_SPED_FISCAL) 
		{
            LetraClasse = parametros.Documento.get(info.NumTipoDoc).Classe;
            TipoEncriptacao = 2;
        }
        else
        {
            LetraClasse = parametros.Documento.get(info.NumTipoDoc).Classe;
            TipoEncriptacao = 0;
        }

        // Scheduled sendings need a unique name because several may wait at once; interactive ones
        // reuse "<class>SAIDA.ENV" and overwrite it.
        if(info.EhAgenda)
            info.ArquivoEncriptado = ted_client.NomeDiretorioTrabalho + File.separator + LetraClasse + Agenda.CriarNomeUnico() + ".ENV";
        else
            info.ArquivoEncriptado = ted_client.NomeDiretorioTrabalho + File.separator + LetraClasse + "SAIDA.ENV";

        try 
		{
            // The envelope goes as ISO-8859-1 bytes, one per character, so the character count
            // passed as a short equals the byte count.
            if(0 != Principal.ted_lib.Encriptar((short)TipoEncriptacao, info.Envelope.getBytes("ISO8859_1"), (short) info.Envelope.length(), info.ArquivoParaEncriptar, info.ArquivoEncriptado, MsgErro, Global.TamMsgErro)) 
			{
                info.MsgErro = diversos.ByteToString(MsgErro);
                return false;
            }
        }
		catch(UnsupportedEncodingException e) 
		{
            e.printStackTrace();
        }

        AtualizaStatus(info, "Criando assinatura");
        // The signature is made over the encrypted file, so it must come after Encriptar finishes.
        if(0 != Principal.ted_lib.CriarAssinaturaArquivo(info.ArquivoEncriptado, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }
        return true;
    }

//----------------------------------------------------------------------------------------------------
    private static boolean ComecarTransmissao(TEnviar info)
    {
        byte[] SenhaTedServerInterno = new byte[20];
        Principal.ted_lib.EventoLog(3, "ComecarTransmissao(" + info.ArquivoEncriptado + ")");
        AtualizaStatus(info, "Iniciando Transmissão do Arquivo");
        File f = new File(info.ArquivoEncriptado);

        // A scheduled file may have been removed since it was prepared, so its presence is checked
        // first.
        if(!f.exists()) 
		{
            info.MsgErro = "O arquivo agendado não existe mais!";
            Principal.ted_lib.EventoLog(3, "  retorno ComecarTransmissao1: " + info.MsgErro);
            return false;
        }

        String NomeDiretorio = f.getParent();
        String NomeArquivo = f.getName();
        info.tamanho = (int)f.length();
        byte val = 0;
        Arrays.fill(SenhaTedServerInterno, val);

        // The agency entry is taken from InfoUpload.IndiceDocSefa whatever record is passed as
        // info.
        if(!parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SenhaTedServer.equals("")) 
		{
            SenhaTedServerInterno = parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SenhaTedServer.getBytes();
        }

        if(InfoUpload.EhSSL)
        {
            InfoUpload.DiretorioArq_SSL = NomeDiretorio;
            InfoUpload.NomeArq_SSL = NomeArquivo;

            SessaoSSL thread = new SessaoSSL("SessaoSSL");
            thread.start();
            return true;
        }
        else
        {
            int resultado = Principal.ted_lib.m_spd_clnt_assincrono(parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).EndTransmissao,
                    parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).SEFA, SenhaTedServerInterno, InfoUpload.id_ted,
                    InfoUpload.versao_ted, NomeDiretorio, NomeArquivo, null);
            if(resultado != 0) 
			{
                info.GravidadeErro = enviar_aux.ObterGravidadeErro(resultado);
                info.MsgErro = enviar_aux.ObterMsgErro(resultado);
                Principal.ted_lib.EventoLog(3, "  retorno ComecarTransmissao2: " + info.MsgErro);
                return false;
            }
        }

        Principal.ted_lib.EventoLog(3, "  retorno ComecarTransmissao3: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean ResultadoTransmissao(TEnviar info)
    {
        byte[] Buffer = new byte[4000];
        String recibo = null;
        int res;

        Principal.ted_lib.EventoLog(3, "ResultadoTransmissao()");

        //   Se houve algum erro..
        if(0 != (res = Principal.ted_lib.InfoTransmissao(Buffer))) 
		{
            info.GravidadeErro = enviar_aux.ObterGravidadeErro(res);
            info.MsgErro = enviar_aux.ObterMsgErro(res);

            // Se deve gerar arquivo de resultado, criar um arquivo de texto com o resultado
            if(Principal.DeveGerarArquivoResultado) 
			{
                NomeArquivoTXT = Global.DiretorioCorrente + File.separator + "ResultadoTED.txt";

                if(!CriarArquivoTXT()) {
                    return false;
				  }

				String linha = "NOK\r\n";

                if(!GravarArquivoTXT(linha)) {
                    return false;
				  }

				linha = "";
				String[] campo = info.MsgErro.split("\n");

				for(int i1=0; i1 < campo.length; i1++) 
				{
				  campo[i1] = campo[i1].replaceAll("\r","");

				  if(campo[i1].length() != 0) {
					  linha += campo[i1] + "\r\n";
				  }
				}
				if(!GravarArquivoTXT(linha)) {
					return false;
				}

				FecharArquivoTXT();
            }
			  
            Principal.ted_lib.EventoLog(3, "  retorno ResultadoTransmissao1: " + info.MsgErro);

            return false;
        }

        recibo = diversos.ByteToString(Buffer);
        info.ArquivoRecibo = ted_client.NomeDiretorioTrabalho + File.separator + recibo;

        Principal.ted_lib.EventoLog(3, "  retorno ResultadoTransmissao2: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean LerRecibo() throws IOException
    {
        String linha = null;
        BufferedReader arq = null;

        Principal.ted_lib.EventoLog(3, "LerRecibo()");
        AtualizaStatus(InfoUpload, "Abrindo recibo");
        InfoUpload.MsgErro = "ao tentar abrir " + InfoUpload.ArquivoRecibo;

        arq = new BufferedReader(new FileReader(InfoUpload.ArquivoRecibo));
        linha = arq.readLine();
        arq.close();

        new File(InfoUpload.ArquivoRecibo).delete();

        boolean DeuErro = false;
        int NumDigitos = 0;
        int i1 = linha.length();
        int j = 0;

        // Verificar se conteúdo do arquivo é válido ...

        for(--i1; i1 >= 0; i1--, j++) 
		{
            char car = linha.charAt(i1);

            //      Encontrou uma letra de classe?
            if(j == 5) 
			{
                if((car >= 'A') && (car <= 'Z')) 
				{

                    // For ESPECIAL documents the receipt's letter becomes the document class in
                    // the shared table, which then names the receipt files.
                    if(parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) 
					{
                        parametros.Documento.get(InfoUpload.NumTipoDoc).Classe = String.valueOf(linha.charAt(i1));
                    }
                    NumDigitos = 0;
                }
                else {
                    DeuErro = true;
                    break;
                }
            }
            //      Encontrou um dígito?
            else if((car >= '0') && (car <= '9')) 
			{
                NumDigitos++;
            } 
			else 
			{
                DeuErro = true;
                break;
            }
        }

        // Protocolo, data (8 dígitos) e hora (6 dígitos) de entrega
        if(!DeuErro) {
            // 21 to 27 digits hold a protocol of 7 to 13 digits, then 8 date digits and 6 time
            // digits. With 21 digits j = 0, so the protocol is characters 0–6, the date 7–14 and
            // the time 15–20; with 23 digits the protocol grows to 9 characters.
            if((NumDigitos >= 21) && (NumDigitos <= 27)) {
                j = NumDigitos - 7 - 8 - 6;
                InfoUpload.NumeroProtocoloCompleto = linha.substring(0, j+7);
                InfoUpload.DataEntrega = linha.substring(j+7, j+7+8);
                InfoUpload.HoraEntrega = linha.substring(j+7+8, j+7+8+6);
            }
            else {
                DeuErro = true;
            }
        }

        if(DeuErro) 
		{
            InfoUpload.MsgErro = String.format("Conteúdo inválido em %s: %s.", InfoUpload.ArquivoRecibo, linha);
            return false;
        }

        // The extra key is computed only when ExaminarArquivo stored a contributor IE, that is,
        // only for the convention types.
        if(  (InfoUpload.IE_Contribuinte != null) 
		   &&(InfoUpload.IE_Contribuinte.length() != 0))
		{
			CalculoChaveSintegra.CalcularChaveSintegra();
		}	

        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean GravarComprovanteGIA(TEnviar info)
    {
        IntByReference Lido = new IntByReference();
        byte[] Buffer = new byte[2000];
        byte[] MsgErro = new byte[Global.TamMsgErro];
        String linha;

        if(0 != Principal.ted_lib.AbrirArquivoCripto(info.ArquivoComprovante, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        String NomeArquivoComprovante = ted_client.NomeDiretorioSalvamento + File.separator +
            parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + parametros.Documento.get(info.NumTipoDoc).Classe + 
            info.NumeroProtocoloCompleto + ".RCB";

        // Se deve gerar arquivo de resultado, abrir o arquivo de texto
        if(Principal.DeveGerarArquivoResultado)
        {
            NomeArquivoTXT = ted_client.NomeDiretorioSalvamento + File.separator + 
                parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + parametros.Documento.get(info.NumTipoDoc).Classe + 
                info.NumeroProtocoloCompleto + ".txt";

            if(!CriarArquivoTXT()) {
                Principal.ted_lib.FecharArquivoCripto();
                return false;
            }
        }

        if(0 != Principal.ted_lib.CriarArquivoEncripto(NomeArquivoComprovante, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            Principal.ted_lib.FecharArquivoCripto();
            if(Principal.DeveGerarArquivoResultado) FecharArquivoTXT();
            return false;
        }

        Principal.LinhasComprovante.clear();

        int num_registros = 0;
        int tam = Buffer.length;

        // The read loop runs while the library returns 0 for each line.
        while(0 == Principal.ted_lib.LerArquivoCripto(Buffer, tam, MsgErro, Global.TamMsgErro, Lido)) 
		{
            num_registros++;

            linha = diversos.NBytesToString(Buffer, Lido.getValue());

            // Se contém informações do protocolo e a data e hora na linha ...
            String[] campo = linha.split(":");
            int valor = campo.length;

            if(valor > 0)
                if(campo[0].trim().equals("Nro Protocolo") || campo[0].trim().equals("Protocolo TED"))
                    linha = linha.substring(0, 16) + info.NumeroProtocoloCompleto + linha.substring(23, 37) + info.DataEntrega.substring(0, 2) + "/" +
                    info.DataEntrega.substring(2, 4) + "/" + info.DataEntrega.substring(4, 8) + linha.substring(46, 56) +
                    info.HoraEntrega.substring(0, 2) + ":" + info.HoraEntrega.substring(2, 4) + ":" + info.HoraEntrega.substring(4, 6);

            // The Documento line keeps its first 38 characters and ends with this sending's key.
            if(valor > 0)
                if(campo[0].trim().equals("Documento"))
                    linha = linha.substring(0, 38) + info.ChaveAleatoria;

            //  Separar as palavras da linha
            campo = linha.trim().split(" ");
            valor = campo.length;

            // For GIAST02 outside RS, lines whose first word appears in the first group are
            // dropped (continue skips writing them). The "Comprovante" line is rewritten using its
            // eighth word, and the "Apontamos" line is replaced.
            if(info.NomeDoc.equals("GIAST02") && !info.NomeUFSefa.equals("RS"))
            {
            	if(valor > 0)
            	{
            		switch( campo[0] )
            		{
            		case "verificar"	  	:
            		case "entrega"        	:
            		case "fiscal)."		:
					case "do"	            :
					case "Caso"				:
            		case "maior"		  	:
					case "recibos"			: continue;

            		case "Comprovante" 		: linha = "Comprovante de transmissão representativo de " + campo[7]+" GIA(s) ST."; 
                                              break;

            		case "Apontamos"  		: linha = "O comprovante gerado é a garantia de entrega da(s) GIA(s) ST.";
                                              break;
            		}
            	}
            	else
            	if( linha.trim().compareToIgnoreCase( "http://" ) > 0 )
            		continue;
            }
            // Scheduled runs show nothing, so they do not collect display lines.
            if(!info.EhAgenda)
                Principal.LinhasComprovante.add(linha + "\n");

            if(0 != Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro)) 
			{
                info.MsgErro = diversos.ByteToString(MsgErro);
                return false;
            }

            if(Principal.DeveGerarArquivoResultado)
            {
                if(!GravarArquivoTXT(linha+"\r\n")) {
                    return false;
				  }
            }
        }

        Principal.ted_lib.FecharArquivoCripto();
        Principal.ted_lib.FecharArquivoEncripto();

        if(Principal.DeveGerarArquivoResultado) {
            FecharArquivoTXT();
		  }

        new File(info.ArquivoComprovante).delete();

        if(num_registros == 0) 
		{
            info.MsgErro = "Arquivo de comprovante sem conteúdo!";
            return false;
        }

        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean Construir(TEnviar info, String linha, boolean centraliza)
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];

        if(centraliza)
        {
            // Centraliza numa linha de 70 caracteres
            int tam = (70 - linha.length()) / 2;
            if(tam > 0)
                linha = String.format("%" + tam + "s%s", " ", linha);
        }

        if(!info.EhAgenda)
            Principal.LinhasComprovante.add(linha + "\n");

        if(0 != Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        if(Principal.DeveGerarArquivoResultado)
        {
            if(!GravarArquivoTXT(linha+"\r\n")) {
                return false;
		  		}
        }
        return true;
    }
//----------------------------------------------------------------------------------------------------
    private static boolean CriarArquivoTXT()
    {
        try 
		{
            fdArqTXT = new BufferedWriter(new FileWriter(NomeArquivoTXT));
            return true;
        }
        catch(IOException e1) 
		{
            Principal.ted_lib.EventoLog(0, "Não conseguiu criar " + NomeArquivoTXT + ". Deu erro: " + e1.getMessage());
            return false;
        }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean GravarArquivoTXT(String linha)
    {
        try 
		{
            fdArqTXT.write(linha);
            return true;
        }
        catch(IOException e1) {
            Principal.ted_lib.EventoLog(0, "Não conseguiu gravar " + NomeArquivoTXT + ". Deu erro: " + e1.getMessage());
            return false;
        }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean FecharArquivoTXT()
    {

        try {
            fdArqTXT.close();
            return true;
        }
        catch(IOException e1) {
            Principal.ted_lib.EventoLog(0, "Não conseguiu fechar " + NomeArquivoTXT + ". Deu erro: " + e1.getMessage());
            return false;
        }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean GravarComprovanteDoArquivo(TEnviar info)
    {
        boolean centra[] = new boolean[NUM_LINHAS];
        String linha[] = new String[NUM_LINHAS];
        byte[] MsgErro = new byte[Global.TamMsgErro];
        byte[] Buffer = new byte[2000];
        IntByReference Lido = new IntByReference();
        int C, num_registros;

        info.MsgErro = "";

        if(0 != Principal.ted_lib.AbrirArquivoCripto(info.ArquivoComprovante, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            return false;
        }

        // C indexes the next free slot; centra slots not set stay false, so only the title lines
        // are centred.
        C = 0;
        linha[C] = "COMPROVANTE DE TRANSMISSÃO DE ARQUIVO";

        centra[C] = true;
        C++;
        linha[C] = parametros.SEFA.get(info.NumSefa).Orgao;
        centra[C] = true;
        C++;
        linha[C] = parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Nome;
        centra[C] = true;
        C++;
        linha[C] = "";
        C++;

        if(info.EhTeste) {
            linha[C] = "TRANSMISSÃO DE TESTE";
            centra[C] = true;
            C++;
            linha[C] = "";
            C++;
        }

        // The protocol is padded to eight characters so the date and time columns line up.
        linha[C] = String.format("  Protocolo TED:%-8s      ", info.NumeroProtocoloCompleto) +
            "Data:" + info.DataEntrega.substring(0, 2) + "/" + info.DataEntrega.substring(2, 4) + "/" + info.DataEntrega.substring(4, 8) +
            "      " + "Hora:" + info.HoraEntrega.substring(0, 2) + ":" + info.HoraEntrega.substring(2, 4) + ":" + info.HoraEntrega.substring(4, 6);
        C++;

        String Descricao;
        String ClasseEspecial;

        // ESPECIAL documents take the description read from their header and add "E_" to the
        // receipt file names.
        if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) {
            Descricao = info.DescricaoDocumento;
            ClasseEspecial = "E_";
        } else {

            Descricao = parametros.Documento.get(info.NumTipoDoc).Descricao;
            ClasseEspecial = "";
        }

        linha[C] = "  Documento:" + String.format("%-18s", Descricao) + "Chave Transmissão:   " + info.ChaveAleatoria;
        C++;
        linha[C] = "";
        C++;
        linha[C] = "  E-Mail: " + info.Email;
        C++;

        if(!info.Remetente.equals("")) {
            linha[C] = "  Remetente: " + info.Remetente;
            C++;
        }
        linha[C] = "";
        C++;
        linha[C] = "  INFORMAÇÕES SOBRE O ARQUIVO:";
        C++;

        String Arquivo = (new File(info.Arquivo)).getName();
        linha[C] = "    Nome:    " + Arquivo;
        C++;
        // Groups thousands with the default locale's separator, so 1234567 shows as "1,234,567" or
        // "1.234.567".
        NumberFormat frm = new DecimalFormat("###,###,###,##0");
        linha[C] = "    Tamanho: " + frm.format(info.TamanhoArquivo) + " bytes";
        C++;

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
        linha[C] = "    Criação: " + formatter.format(info.DataArquivo);
        C++;

        // The last slot gets a blank line without advancing C; the writing loop runs through index
        // C, so it is included.
        linha[C] = "";

        String NomeArquivoComprovante = ted_client.NomeDiretorioSalvamento + File.separator + 
                parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + ClasseEspecial +
                parametros.Documento.get(info.NumTipoDoc).Classe + info.NumeroProtocoloCompleto + ".RCB";
        // Se deve gerar arquivo de resultado, abrir o arquivo de texto
        if(Principal.DeveGerarArquivoResultado) 
		{
            NomeArquivoTXT = ted_client.NomeDiretorioSalvamento + File.separator + 
                parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + ClasseEspecial +
                parametros.Documento.get(info.NumTipoDoc).Classe + info.NumeroProtocoloCompleto + ".txt";

            if(!CriarArquivoTXT()) {
                Principal.ted_lib.FecharArquivoCripto();
                return false;
            }
        }

        if(0 != Principal.ted_lib.CriarArquivoEncripto(NomeArquivoComprovante, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            Principal.ted_lib.FecharArquivoCripto();
            if(Principal.DeveGerarArquivoResultado) FecharArquivoTXT();
            return false;
        }

        Principal.LinhasComprovante.clear();

        for(int i=0; i < (C + 1); i++) 
		{
            if(!Construir(info, linha[i], centra[i])) {
                return false;
		  	}
        }

        num_registros = 0;
        int tam = Buffer.length;
        while(0 == Principal.ted_lib.LerArquivoCripto(Buffer, tam, MsgErro, Global.TamMsgErro, Lido)) 
		{
            num_registros++;
            // Slot 0 is reused as scratch once the header has been written.
            linha[0] = diversos.NBytesToString(Buffer, Lido.getValue());

            String[] campo = linha[0].trim().split(" ");
            int valor = campo.length;

            // For this ESPECIAL description outside SP, a line starting with the first case label
            // is rebuilt with the destination UF and the same following words, and lines whose
            // first one or two words match the other cases are dropped.
            if( info.NomeDoc.equals("ESPECIAL") && 
            	info.DescricaoDocumento.equals("2via Eletronic") && 
            	!info.NomeUFSefa.equals("SP") 	)
            {
            	if(valor > 0)
            	{
            		switch( campo[0] )
            		{
            		case "(SEFAZ/SP"		: 
            			linha[0] = "                          (SEFAZ/" + info.NomeUFSefa;
            			for(int i=1; i < valor; i++ ) linha[0] += " " + campo[i]; 
            			break;
            			
            		case "disponibilização" :	continue;

            		case "O"				: if( campo[1].equals("recebimento") || campo[2].equals("resultado") ) continue;
            								  break;

            		case "da"				: if( campo[1].equals("Portaria") ) 			continue;
            								  break;

            		case "de"  				: if( campo[1].equals("três") ) 				continue;
            								  break;

            		case "Caso" 			: if( campo[1].equals("algum") ) 				continue;
            								  break;

            		case "digital" 			: if( campo[1].equals("deverá") ) 			continue;
            								  break;
		            }
		          }
            }
		
        	if(!Construir(info, linha[0], false)) return false;

        }
        Principal.ted_lib.FecharArquivoCripto();
        Principal.ted_lib.FecharArquivoEncripto();

        if(Principal.DeveGerarArquivoResultado) FecharArquivoTXT();

        new File(info.ArquivoComprovante).delete();

        if(num_registros == 0) 
		{
            info.MsgErro = "Arquivo de comprovante sem conteúdo!";
            return false;
        }

        return true;
    }
//----------------------------------------------------------------------------------------------------
    static boolean GravarCarimbo()
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];
        String VersaoLayoutCarimbo, ExtensaoProtocoloTransmissaoNoCarimbo, NumeroProtocoloTransmissao;
        String CodigoRemetente, ExtensaoCodigoRemetente, Chave, DataTransmissao, HoraTransmissao;
        String NomeArquivoZIP, TamanhoArquivoZIP;
        String DataArquivoZIP, HoraArquivoZIP, Email, OrgaoDestino, EstadoDestino, UF;
        String ChaveTransmissaoSintegra, Carimbo;

        if((parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento != parametros.PROC_PADRAO) && (parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento != parametros.PROC_ESPECIAL))
            return true;

        if(InfoUpload.DeveCarimbar == 0)
            return true;

        InfoUpload.Etapa = GRAVACAO_CARIMBO;

        // Protocols longer than seven digits use layout "02", split into quotient and remainder by
        // 10^7: "123456789" gives extension "12" and number "3456789". Shorter ones use layout
        // "01" with a blank extension.
        if(InfoUpload.NumeroProtocoloCompleto.length()>7)
        {
            VersaoLayoutCarimbo = String.format("%-2s", "02");
            int Ext = Integer.parseInt(InfoUpload.NumeroProtocoloCompleto)/10000000;
            ExtensaoProtocoloTransmissaoNoCarimbo = String.format("%02d", Ext);
            int Num = Integer.parseInt(InfoUpload.NumeroProtocoloCompleto)%10000000;
            NumeroProtocoloTransmissao = String.format("%07d", Num);
        }
        else
        {
            VersaoLayoutCarimbo = String.format("%-2s", "01");
            ExtensaoProtocoloTransmissaoNoCarimbo = String.format("%-2s", " ");
            NumeroProtocoloTransmissao = String.format("%-7s", InfoUpload.NumeroProtocoloCompleto);
        }

        CodigoRemetente = String.format("%-20.20s", InfoUpload.Remetente);
        if(InfoUpload.Remetente.length()>20)
            ExtensaoCodigoRemetente = String.format("%-14s", InfoUpload.Remetente.substring(20));
        else
            ExtensaoCodigoRemetente = String.format("%-14s", " ");
        Chave = String.format("%-8s", InfoUpload.ChaveAleatoria);
        // The delivery date is stored day first and is reordered here to year, month, day.
        DataTransmissao = String.format("%-8s", InfoUpload.DataEntrega.substring(4, 8) + InfoUpload.DataEntrega.substring(2, 4) + InfoUpload.DataEntrega.substring(0, 2));
        HoraTransmissao = String.format("%-6s", InfoUpload.HoraEntrega);
        NomeArquivoZIP = String.format("%-60.60s", (new File(InfoUpload.Arquivo)).getName());

        // Only the size's last nine digits fit: 1234567890 becomes 234567890.
        TamanhoArquivoZIP = String.format("%-9s", String.format("%09d", InfoUpload.TamanhoArquivo%1000000000));

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        DataArquivoZIP = String.format("%-8s", formatter.format(InfoUpload.DataArquivo));

        formatter = new SimpleDateFormat("HHmmss");
        HoraArquivoZIP = String.format("%-6s", formatter.format(InfoUpload.DataArquivo));

        Email = String.format("%-70s", InfoUpload.Email);
        OrgaoDestino = String.format("%-55s", parametros.SEFA.get(InfoUpload.NumSefa).Orgao);
        EstadoDestino = String.format("%-25s", parametros.DadoUF.get(parametros.SEFA.get(InfoUpload.NumSefa).IndiceUF).Nome);
        UF = String.format("%-2s", parametros.DadoUF.get(parametros.SEFA.get(InfoUpload.NumSefa).IndiceUF).Sigla);

        ChaveTransmissaoSintegra = String.format("%-8s", InfoUpload.ChaveTransmissaoSintegra);

        // Field order and widths must match what LerRegistroFIXO expects when ExaminarArquivo
        // reads the stamp back.
        Carimbo = VersaoLayoutCarimbo
            + CodigoRemetente + NumeroProtocoloTransmissao + Chave + DataTransmissao + HoraTransmissao
            + NomeArquivoZIP + TamanhoArquivoZIP + DataArquivoZIP + HoraArquivoZIP + Email
            + OrgaoDestino + EstadoDestino + UF + ChaveTransmissaoSintegra
            + ExtensaoCodigoRemetente + ExtensaoProtocoloTransmissaoNoCarimbo;

        int retorno, resposta;
        String msg;

        while(true) 
		{
            // Code 0 is success, 1 a failure that ends the attempt and 2 a failure that may be
            // retried.
            retorno = Principal.ted_lib.GravarCarimboGenerico(InfoUpload.Arquivo, Carimbo, MsgErro, Global.TamMsgErro);

            if(retorno == 0) 
			{
                // A scheduled run returns false with the notice in MsgErro, so the caller reports
                // it like any other message.
                if(InfoUpload.EhAgenda) 
				{
                    InfoUpload.MsgErro = "ATENÇÃO: O comprovante de transmissão foi gravado no arquivo\n" + InfoUpload.Arquivo + ".";
                    return false;
                }

                diversos.playSound("OK");
                JOptionPane.showMessageDialog(null, "ATENÇÃO: O comprovante de transmissão foi gravado no arquivo\n" +
                    InfoUpload.Arquivo + ".", "Gravando o Carimbo na mídia", JOptionPane.INFORMATION_MESSAGE);
                return true;
            }

            InfoUpload.MsgErro = diversos.ByteToString(MsgErro);

            if(retorno == 1)
            {
                InfoUpload.MsgErro = InfoUpload.MsgErro + "\n\n" + "Não foi possível gravar o comprovante de transmissão no arquivo " + InfoUpload.Arquivo + ".";
                return false;
            }
            else
            if(retorno == 2)
            {
                if(InfoUpload.EhAgenda) 
				{
                    InfoUpload.MsgErro = InfoUpload.MsgErro + "\n" + "Não foi possível gravar o comprovante de transmissão no arquivo " + InfoUpload.Arquivo + ".";
                    return false;
                }

                msg = diversos.ByteToString(MsgErro);
                resposta = JOptionPane.showConfirmDialog(null, msg + "\n\n" + "Não foi possível gravar o comprovante de transmissão no arquivo " +
                    InfoUpload.Arquivo + ".\n" + "Deseja tentar novamente?", "Gravando o Carimbo na mídia", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Declining the retry returns true, so the sending is still treated as done
                // without a stamp.
                if(resposta == JOptionPane.NO_OPTION)
                    return true;
            }
        }
    }
//----------------------------------------------------------------------------------------------------
    private static boolean GravarComprovantePRN(TEnviar info)
    {
        boolean centra[] = new boolean[NUM_LINHAS];
        String linha[] = new String[NUM_LINHAS];
        byte[] MsgErro = new byte[Global.TamMsgErro];
        int C;

        C = 0;
        linha[C] = "COMPROVANTE DE TRANSMISSÃO DE ARQUIVO";

        centra[C] = true;
        C++;
        linha[C] = parametros.SEFA.get(info.NumSefa).Orgao;
        centra[C] = true;
        C++;
        linha[C] = parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Nome;
        centra[C] = true;
        C++;
        linha[C] = "";
        C++;

        if(info.EhTeste) {
            linha[C] = "TRANSMISSÃO DE TESTE";
            centra[C] = true;
            C++;
            linha[C] = "";
            C++;
        }

        linha[C] = "  Protocolo TED:" + info.NumeroProtocoloCompleto + "       " +
            "Data:" + info.DataEntrega.substring(0, 2) + "/" + info.DataEntrega.substring(2, 4) + "/" + info.DataEntrega.substring(4, 8) +
            "      " + "Hora:" + info.HoraEntrega.substring(0, 2) + ":" + info.HoraEntrega.substring(2, 4) + ":" + info.HoraEntrega.substring(4, 6);
        C++;

        String Descricao;
        String ClasseEspecial;

        if(parametros.Documento.get(info.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) {
            Descricao = info.DescricaoDocumento;
            ClasseEspecial = "E_";
        } else {
            Descricao = parametros.Documento.get(info.NumTipoDoc).Descricao;
            ClasseEspecial = "";
        }

        linha[C] = String.format("  Documento:%-18sChave Transmissão:   %s", Descricao, info.ChaveAleatoria);
        C++;
        linha[C] = "";
        C++;
        linha[C] = "  E-Mail: " + info.Email;
        C++;
        if(!info.Remetente.equals("")) {
            linha[C] = "  Remetente: " + info.Remetente;
            C++;
        }
        linha[C] = "";
        C++;
        linha[C] = "  INFORMAÇÕES SOBRE O ARQUIVO:";
        C++;
        String Arquivo = (new File(info.Arquivo)).getName();
        linha[C] = "    Nome:    " + Arquivo;
        C++;

        NumberFormat frm = new DecimalFormat("###,###,###,##0");

        linha[C] = "    Tamanho: " + frm.format(info.TamanhoArquivo) + " bytes";
        C++;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
        linha[C] = "    Criação: " + formatter.format(info.DataArquivo);
        C++;
        // Lines ending in C++ with a blank slot keep a blank line between the file details and the
        // notice text.
        linha[C] = "";
        C++;
        linha[C] = "  Apontamos  o  recebimento  do  arquivo  descrito  acima.   Para  sua";
        C++;
        linha[C] = "maior segurança quanto  à  entrega  de  seus documentos,  recomendamos";
        C++;
        linha[C] = "verificar  na  caixa postal  que V.Sa. escolheu  quando da transmissão";
        C++;
        linha[C] = "do arquivo, os  recibos  definitivos  dos  documentos  remetidos.";
        C++;

        // The lookup block is added only when the agency has an address, and the address line is
        // centred.
        if(!parametros.InfoDocSefa.get(info.IndiceDocSefa).EndConsulta.equals(""))
        {
            linha[C] = "  Caso haja qualquer  problema  no  recebimento  de suas mensagens, os";
            C++;
            linha[C] = "recibos definitivos  poderão  ser  consultados  on-line  no  endereço:";
            C++;
            linha[C] = "";
            C++;
            linha[C] = parametros.InfoDocSefa.get(info.IndiceDocSefa).EndConsulta;
            centra[C] = true;
            C++;
        }

        linha[C] = "";
        C++;
        linha[C] = "Comprovante de transmissão  representativo de  documentos  (sem  valor";
        C++;
        linha[C] = "fiscal). Este comprovante será substituído pelo recibo definitivo após";
        C++;
        linha[C] = "o processamento das informações.";
        C++;
        linha[C] = "";

        String NomeArquivoComprovante = ted_client.NomeDiretorioSalvamento + File.separator + 
                parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + ClasseEspecial +
                parametros.Documento.get(info.NumTipoDoc).Classe + info.NumeroProtocoloCompleto + ".RCB";

        // Se deve gerar arquivo de resultado, abrir o arquivo de texto
        if(Principal.DeveGerarArquivoResultado) 
		{
            NomeArquivoTXT = ted_client.NomeDiretorioSalvamento + File.separator + 
                    parametros.DadoUF.get(parametros.SEFA.get(info.NumSefa).IndiceUF).Sigla + "_" + ClasseEspecial +
                    parametros.Documento.get(info.NumTipoDoc).Classe + info.NumeroProtocoloCompleto + ".txt";

            if(!CriarArquivoTXT()) {
                return false;
            }
        }

        if(0 != Principal.ted_lib.CriarArquivoEncripto(NomeArquivoComprovante, MsgErro, Global.TamMsgErro)) 
		{
            info.MsgErro = diversos.ByteToString(MsgErro);
            if(Principal.DeveGerarArquivoResultado) FecharArquivoTXT();
            return false;
        }

        Principal.LinhasComprovante.clear();

        for(int i=0; i < (C + 1); i++) 
		{
            if(!Construir(info, linha[i], centra[i])) {
                return false;
		  	}
        }

        Principal.ted_lib.FecharArquivoEncripto();

        if(Principal.DeveGerarArquivoResultado) {
            FecharArquivoTXT();
		  }

        return true;
    }
//----------------------------------------------------------------------------------------------------
    static void VerificaVersao()
    {
        // Se é necessário instalar uma nova versão
        if(diversos.TestarVersaoTED(enviar_aux.UltimaVersao) != 0)
            if(diversos.TestarVersaoTED(enviar_aux.UltimaVersao) <= 0)
                if(diversos.TestarVersaoTED(enviar_aux.UltimaVersaoPermitida) >= 0)
                    if("1".equals(enviar_aux.TrocarVersao))
                    {
                        form_msg_nova_versao_obrig.lbl_URL_Atualizacao.setText(parametros.SEFA.get(InfoUpload.NumSefa).EndAtualizacao);
                        try {
                            form_msg_nova_versao_obrig dialog = new form_msg_nova_versao_obrig();
                            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                            dialog.setModal(true);
                            dialog.setLocationRelativeTo(null);           // Centraliza o form no MONITOR
                            dialog.setVisible(true);
                        }
                        catch(Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    else
                    {
                        form_msg_nova_versao.lbl_URL_Atualizacao.setText(parametros.SEFA.get(InfoUpload.NumSefa).EndAtualizacao);
                        try 
						{
                            form_msg_nova_versao dialog = new form_msg_nova_versao();
                            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                            dialog.setModal(true);
                            dialog.setLocationRelativeTo(null); // Centraliza o form no MONITOR
                            dialog.setVisible(true);
                        }
                        catch(Exception e1) {
                            e1.printStackTrace();
                        }
                    }
    }
//----------------------------------------------------------------------------------------------------
    static void PararEnviar()
    {
        Principal.ted_lib.EventoLog(3, "PararEnviar()");

        InfoUpload.DeveInterromper = true;
        Principal.ted_lib.CancelarTransmissao();
    }
//----------------------------------------------------------------------------------------------------
    static String ObterEstado(int estado)
    {
        switch(estado)
        {
            case NENHUM_ESTADO:
                return "NENHUM_ESTADO";
            case TRANSMITINDO:
                return "TRANSMITINDO";
            case CANCELOU_POR_PEDIDO:
                return "CANCELOU_POR_PEDIDO";
            case TERMINOU_TRANSMISSAO:
                return "TERMINOU_TRANSMISSAO";
            case NAO_LEU_CERTIFICADO:
                return "NAO_LEU_CERTIFICADO";
        }
        return String.format("estado %d", estado);
    }
//----------------------------------------------------------------------------------------------------
    private static void AtualizaStatus(TEnviar info, String txt)
    {
        InfoUpload.Status = txt;

        if(!info.EhAgenda) 
		{
            form_enviando.lbl_texto_etapa.setText(InfoUpload.Etapa);
            form_enviando.lbl_texto_status.setText(InfoUpload.Status);
        }
    }
//----------------------------------------------------------------------------------------------------
    private static void CancelarInfo(TEnviar info)
    {
        info.MsgErro = "";
    }
//----------------------------------------------------------------------------------------------------
    static boolean PrepararEnvio(boolean eh_agenda, String nome_arquivo, String destino_sefa, 
		                         boolean eh_teste, String usuario, String senha, String params_convenio)
    {
        byte[] MsgErro = new byte[Global.TamMsgErro];

        Principal.ted_lib.EventoLog(3, "PrepararEnvio(" + nome_arquivo + ", " + destino_sefa + ")");

        arquivo_invalido = false;
        InfoUpload.EhAgenda = eh_agenda;
        InfoUpload.Arquivo = nome_arquivo;
        InfoUpload.EhTeste = eh_teste;
        InfoUpload.DeveInterromper = false;
        InfoUpload.ChamouDLL = false;
        InfoUpload.Conectado = false;
        InfoUpload.Porcentagem = 0;
        InfoUpload.Velocidade = 0;
        InfoUpload.tamanho = 0;
        InfoUpload.Transmitido = 0;
        InfoUpload.tempo = 0;

        InfoUpload.UltimoEstadoCallback = NENHUM_ESTADO;
        Principal.ted_lib.EventoLog(3, "  1.UltimoEstadoCallback: " + ObterEstado(InfoUpload.UltimoEstadoCallback));
        InfoUpload.GravidadeErro = ERRO_PERMANENTE;

        // Scheduled runs skip the version check because it may open a dialog; interactive runs
        // stop here when the program is refused.
        if(InfoUpload.EhAgenda)
            InfoUpload.Etapa = PREPARANDO_AGENDAMENTO;
        else 
        {
            if(!TestarVersaoMinima(InfoUpload))
            {
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio1: " + InfoUpload.MsgErro);
                return false;
            }
        }

        if(InfoUpload.DeveInterromper) 
		{
            CancelarInfo(InfoUpload);
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio2: " + InfoUpload.MsgErro);
            return false;
        }

        // Any examination failure marks the file invalid.
        if(!ExaminarArquivo(InfoUpload))
        {
            arquivo_invalido = true;
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio3: " + InfoUpload.MsgErro);
            return false;
        }

        int i2;
        // The requested destination overrides NumSefa from ExaminarArquivo and must still be a
        // known agency.
        for(i2 = 0; i2 < parametros.SEFA.size(); i2++) 
		{
            if(parametros.SEFA.get(i2).UF.equals(destino_sefa)) 
			{
                InfoUpload.NumSefa = i2;
                break;
            }
        }

        if(i2 >= parametros.SEFA.size()) 
		{
            InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
            arquivo_invalido = true;
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio4: " + InfoUpload.MsgErro);
            return false;
        }

        if(InfoUpload.DeveInterromper) 
		{
            CancelarInfo(InfoUpload);
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio5: " + InfoUpload.MsgErro);
            return false;
        }

        // The agency and document pair must exist in InfoDocSefa; -1 means the pair is no longer
        // offered.
        InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa(parametros.SEFA.get(InfoUpload.NumSefa).UF, parametros.Documento.get(InfoUpload.NumTipoDoc).tipo);

        if(InfoUpload.IndiceDocSefa == -1) {
            InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
            arquivo_invalido = true;
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio6: " + InfoUpload.MsgErro);
            return false;
        }

        // Same contributor rules as in ExaminarArquivo, now applied to the chosen destination:
        // OUTRAS refuses a contributor of that UF and UF_LOCAL refuses anyone else.
        switch(parametros.InfoDocSefa.get(InfoUpload.IndiceDocSefa).TipoContribuintes)
        {
	        case parametros.CONTRIBUINTES_DE_OUTRAS_UFS :
	            if(InfoUpload.UF_Contribuinte.equals(destino_sefa)) {
	                InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
	                arquivo_invalido = true;
	                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio7: " + InfoUpload.MsgErro);
	                return false;
	            }
	            break;
	        case parametros.CONTRIBUINTES_DA_UF_LOCAL :
	            if(!InfoUpload.UF_Contribuinte.equals(destino_sefa)) 
				{
	                InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
	                arquivo_invalido = true;
	                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio8: " + InfoUpload.MsgErro);
	                return false;
	            }
	            break;
        }

        // GIA files go through the external validator, whose approval also produces the encrypted
        // receipt source.
        if(parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_GIA) 
		{
            // Validar arquivo ...

            InfoUpload.Etapa = VALIDACAO_ARQUIVO;

            if(!CriaParametrosValidador(InfoUpload)) {
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio9: " + InfoUpload.MsgErro);

                return false;
		  		}

            if(InfoUpload.DeveInterromper) {
                CancelarInfo(InfoUpload);
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio10: " + InfoUpload.MsgErro);

                return false;
		  		}

            if(!ExecutaValidador(InfoUpload)) {
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio11: " + InfoUpload.MsgErro);

                return false;
		  		}

            if(InfoUpload.DeveInterromper) {
                CancelarInfo(InfoUpload);
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio12: " + InfoUpload.MsgErro);

                return false;
		  		}

            if(!ResultadoValidador(InfoUpload)) {
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio13: " + InfoUpload.MsgErro);

                return false;
		  		}

            if(InfoUpload.DeveInterromper) {
                CancelarInfo(InfoUpload);
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio14: " + InfoUpload.MsgErro);

                return false;
		  		}
        }
        else if((parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) || (parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_PADRAO)) 
		{
            // The receipt text that LerCabecalhoGenerico wrote under a fixed name is kept; a
            // scheduled sending moves it to a unique name so the next preparation does not
            // overwrite it.
            if(InfoUpload.TemComprovante != 0) 
			{
                InfoUpload.ArquivoComprovante = Global.DiretorioCorrente + File.separator + "SAIDA_COMPROVANTE.TXT";

                if(InfoUpload.EhAgenda) 
				{
                    String novo_arquivo = ted_client.NomeDiretorioTrabalho + File.separator + Agenda.CriarNomeUnico() + ".TXT";

					if(0 != Principal.ted_lib.MoverArquivo(InfoUpload.ArquivoComprovante, novo_arquivo, MsgErro, Global.TamMsgErro)) {
                        InfoUpload.MsgErro = diversos.ByteToString(MsgErro);
                        Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio15: " + InfoUpload.MsgErro);
                        return false;
							}

                    InfoUpload.ArquivoComprovante = novo_arquivo;
					}
			  } 
			else 
			{
                // An empty name makes TerminaTransmissaoAssincrona build the receipt with
                // GravarComprovantePRN.
                InfoUpload.ArquivoComprovante = "";
            }
        }

        // ... Preparar arquivo ...
        // Definir remetente, email ....
        InfoUpload.Etapa = PREPARACAO_ARQUIVO;

        // The key is drawn before the envelope because every builder embeds it.
        GerarChaveAleatoria(InfoUpload);

        // The envelope layout follows the processing mode: GIA, the generic layout for ESPECIAL
        // and PADRAO, and the PRN layout for any other mode.
        if(parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_GIA) 
		{
            if(!ConstruirEnvelopeGIA(InfoUpload, usuario, senha)) {
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio16: " + InfoUpload.MsgErro);

                return false;
		  		}
		} 
		else if((parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) || (parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_PADRAO)) 
		{
            if(!ConstruirEnvelopeGENERICO(InfoUpload, usuario, senha)) 
			{
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio17: " + InfoUpload.MsgErro);
                return false;
		  		}		  		
        } 
		else
        {
            if(!ConstruirEnvelopePRN(InfoUpload, usuario, senha)) 
			{
                Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio18: " + InfoUpload.MsgErro);

                return false;
		  		}
        }

        if(InfoUpload.DeveInterromper) 
		{
            CancelarInfo(InfoUpload);
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio19: " + InfoUpload.MsgErro);

            return false;
		  	}

        if(!EncriptarArquivo(InfoUpload)) 
		{
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio20: " + InfoUpload.MsgErro);

            return false;
		  	}

        if(InfoUpload.DeveInterromper) 
		{
            CancelarInfo(InfoUpload);
            Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio21: " + InfoUpload.MsgErro);

            return false;
        }
        // Set last, from the contributor's address; the receipts and the stamp read it from here.
        InfoUpload.Email = ted_client.EmailContribuinte;

        Principal.ted_lib.EventoLog(3, "  retorno PrepararEnvio22: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
    public static boolean EnviarArq()
    {
        Principal.ted_lib.EventoLog(3, "EnviarArq())");

        InfoUpload.ChamouDLL = false;
        InfoUpload.Porcentagem = 0;
        InfoUpload.Conectado = false;
        InfoUpload.Velocidade = 0;
        InfoUpload.tamanho = 0;
        InfoUpload.Transmitido = 0;
        InfoUpload.tempo = 0;
        InfoUpload.UltimoEstadoCallback = NENHUM_ESTADO;
        Principal.ted_lib.EventoLog(3, "  2.UltimoEstadoCallback: " + ObterEstado(InfoUpload.UltimoEstadoCallback));
        InfoUpload.MsgErro = "";
        InfoUpload.GravidadeErro = ERRO_PERMANENTE;
        InfoUpload.DeveInterromper = false;

        InfoUpload.Etapa = TRANSMISSAO_ARQUIVO;
        AtualizaStatus(InfoUpload, "");
        if(!ComecarTransmissao(InfoUpload)) 
		{
            Principal.ted_lib.EventoLog(3, "  retorno EnviarArq1: " + InfoUpload.MsgErro);
            return false;
        }
        InfoUpload.ChamouDLL = true;
        AtualizaStatus(InfoUpload, "");
        Principal.ted_lib.EventoLog(3, "  retorno EnviarArq2: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
    static boolean TerminaTransmissaoAssincrona()
    {
        Principal.ted_lib.EventoLog(3, "TerminaTransmissaoAssincrona())");

        // Se houve erro no Sistema SERVIDOR
        if(!ResultadoTransmissao(InfoUpload)) {
            Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona1: true");
            return false;
        }

        InfoUpload.Etapa = GRAVACAO_COMPROVANTE;

        AtualizaStatus(InfoUpload, "Lendo Recibo");
        try {
            if(!LerRecibo()) {
                Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona2: true");
                return false;
            }
		}
		catch(IOException e) {
            InfoUpload.MsgErro = "Erro " + e.getMessage() + InfoUpload.MsgErro;
            Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona3: true");
            return false;
        }
            
        AtualizaStatus(InfoUpload, "Gravando Comprovante");
        if(parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_GIA) 
		{
            if(!GravarComprovanteGIA(InfoUpload)) 
			{
                Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona4: true");
                return false;
		  		}
        } 
		else if( (parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_PADRAO) || 
				 (parametros.Documento.get(InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) ) 
		{
			// A non-empty ArquivoComprovante means the file brought its own receipt text;
			// otherwise the receipt is built from fields.
			if( !InfoUpload.ArquivoComprovante.equals("") ) 
			{
			    if(!GravarComprovanteDoArquivo(InfoUpload)) 
				{
                    Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona5: true");
                    return false;
			  		}
			} 
			else 
			if(!GravarComprovantePRN(InfoUpload)) 
			{
				Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona6: true");
				return false;
			}
		}
		else
		if(!GravarComprovantePRN(InfoUpload)) 
		{
           Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona7: true");
           return false;
        }

        InfoUpload.Etapa = TRANSMISSAO_CONCLUIDA;
        AtualizaStatus(InfoUpload, "");
        if(Principal.DeveGerarArquivoResultado) 
		{
            // NomeArquivoTXT still holds the receipt text file named by the builder, so it is
            // saved before being pointed at ResultadoTED.txt.
            String NomeArquivoComprovante = NomeArquivoTXT;
            NomeArquivoTXT = Global.DiretorioCorrente + File.separator + "ResultadoTED.txt";

            if(!CriarArquivoTXT()) {
                return false;
			}
				
            String linha = "OK\r\n";
            if(!GravarArquivoTXT(linha))
                return false;
            linha = NomeArquivoComprovante + "\r\n";
            if(!GravarArquivoTXT(linha))
                return false;

            FecharArquivoTXT();
        }
        Principal.ted_lib.EventoLog(3, "  retorno TerminaTransmissaoAssincrona8: true");
        return true;
    }
//----------------------------------------------------------------------------------------------------
// Atualiza as estatísticas da transmissão em andamento
    static void VerEstatistica() 
	{
		if(InfoUpload==null)
		{
			return;
		}
        IntByReference estado = new IntByReference();
        IntByReference Porcentagem = new IntByReference();
        IntByReference Velocidade = new IntByReference();
        IntByReference Tempo = new IntByReference();
        IntByReference Tamanho = new IntByReference();

        Principal.ted_lib.ver_estatistica(estado, Porcentagem, Velocidade, Tempo, Tamanho);

        if(InfoUpload.EhSSL)
        {
            if(!SessaoSSL.isRunning())
            {
                if(InfoUpload.UltimoEstadoIdentificacao == NENHUM_ESTADO)
                {
                    if(InfoUpload.Etapa == null) return;

                    switch(InfoUpload.Etapa)
                    {
                        case ESTABELECE_SESSAO:
                            InfoUpload.UltimoEstadoIdentificacao = NAO_LEU_CERTIFICADO;
                            Principal.ted_lib.EventoLog(3, "  2.UltimoEstadoIdentificacao: " + ObterEstado(InfoUpload.UltimoEstadoIdentificacao));
                            break;
                    }
                    return;
                }

                if((InfoUpload.MsgErro != null) && (InfoUpload.MsgErro.length() > 0))
                {
                    estado.setValue(TERMINOU_TRANSMISSAO);
                }
            }
        }

        // Connected only while transmitting and while the previous poll's byte count is below the
        // current one; any other state clears it.
        if(estado.getValue() == TRANSMITINDO) 
		{
            if(InfoUpload.Transmitido < Tamanho.getValue())
                InfoUpload.Conectado = true;
            else
                InfoUpload.Conectado = false;
        } 
        else
            InfoUpload.Conectado = false;

        if(InfoUpload.Etapa == null) return;

        switch(InfoUpload.Etapa)
        {
        // During session setup only the identification state is kept.
        case ESTABELECE_SESSAO:
            InfoUpload.UltimoEstadoIdentificacao = estado.getValue();
            Principal.ted_lib.EventoLog(3, "  3.UltimoEstadoIdentificacao: " + ObterEstado(InfoUpload.UltimoEstadoIdentificacao));
            break;
        // During file sending the counters are copied; Transmitido keeps this poll's byte count
        // for the next comparison.
        case TRANSMISSAO_ARQUIVO:
            InfoUpload.tempo = Tempo.getValue();
            InfoUpload.Velocidade = Velocidade.getValue();
            InfoUpload.Porcentagem = Porcentagem.getValue();
            InfoUpload.Transmitido = Tamanho.getValue();
            InfoUpload.UltimoEstadoCallback = estado.getValue();
            Principal.ted_lib.EventoLog(3, "  3.UltimoEstadoCallback: " + ObterEstado(InfoUpload.UltimoEstadoCallback));
            break;
        }
    }
// ------------------------------------------------------------------------------------------------------------
// Transmissão de "Teste" ---------------------------------------------------------------------------
    static int TransmiteTeste(String Maquina, String UF, String SenhaTedServer)
    {
        String MsgErro, linha;
        PrintWriter arq;
        String Buf, Titulo;
        BufferedReader arq2 = null;

        Titulo = "Teste de Conexão";

        String NomeArquivo = ted_client.NomeDiretorioTrabalho + File.separator + "TESTECNX.TXT";
        MsgErro = "ao tentar abrir " + NomeArquivo;

        try {
            arq = new PrintWriter(new BufferedWriter(new FileWriter(NomeArquivo)));
        }
        catch(IOException e) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, "Erro " + e.getMessage() + " " + MsgErro, Titulo, JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        Date DataHoraAgora = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        linha = formatter.format(DataHoraAgora);

        //Pegar a hora atual
        Calendar agora = Calendar.getInstance();
        int HoraAntes = agora.get(Calendar.HOUR_OF_DAY);
        int MinutoAntes = agora.get(Calendar.MINUTE);
        int SegundoAntes = agora.get(Calendar.SECOND);

        int valor = 0;
        // Same doubling checksum as IniciarSessao: "00:00:00" goes 48, 144, 346, 740, 1528, 3114,
        // 6276, 12600, giving "TESTE;12600;00:00:00".
        for(int i=0; i < linha.length(); i++) {
            valor = valor*2 + linha.charAt(i);
        }

        linha = "TESTE;" + Integer.toString(valor).trim() + ";" + linha;
        arq.println(linha);
        arq.close();

        int retorno;
        try {
            retorno = enviar_aux.TransmiteArquivo(Maquina, UF, SenhaTedServer, NomeArquivo);
        } catch(UnsupportedEncodingException e1) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, "Ocorreu um erro no teste:\n" + e1.getMessage(), Titulo, JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        if(retorno != 0) {
            try {
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, "Ocorreu um erro no teste:\n" + enviar_aux.ObterMsgErro(retorno), Titulo, JOptionPane.ERROR_MESSAGE);
            } catch(HeadlessException e) {
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, "Ocorreu um erro no teste:\n" + e.getMessage(), Titulo, JOptionPane.ERROR_MESSAGE);
            }
            return -1;
        }

        // enviar_aux.ArquivoRecibo names the reply file inside the working directory.
        String NomeArquivoRecibo = ted_client.NomeDiretorioTrabalho + File.separator + enviar_aux.ArquivoRecibo;
        MsgErro = "ao tentar abrir " + NomeArquivoRecibo;

        try {
            arq2 = new BufferedReader(new FileReader(NomeArquivoRecibo));
        } catch(IOException e) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, "Erro " + e.getMessage() + " " + MsgErro, Titulo, JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        try {
            Buf = arq2.readLine();
        } catch(IOException e) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, "Erro " + e.getMessage() + " " + MsgErro, Titulo, JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        try {
            arq2.close();
        } catch(IOException e) {
        }
        // The server must echo the exact line, checksum included, for the test to pass.
        if(!linha.equals(Buf)) {
            diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, "Deu erro no teste de transmissão", Titulo, JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        else {
            //Pegar a hora atual
            int SegundosDoDiaAntes, SegundosDoDiaAgora;
            // Elapsed time is the difference of seconds since midnight, and the unit is singular
            // only for exactly one second.
            SegundosDoDiaAntes = HoraAntes * 3600 + MinutoAntes * 60 + SegundoAntes;
            agora = Calendar.getInstance();
            int HoraAgora = agora.get(Calendar.HOUR_OF_DAY);
            int MinutoAgora = agora.get(Calendar.MINUTE);
            int SegundoAgora = agora.get(Calendar.SECOND);
            SegundosDoDiaAgora = HoraAgora * 3600 + MinutoAgora * 60 + SegundoAgora;
            valor = SegundosDoDiaAgora - SegundosDoDiaAntes;
            if(valor == 1) {
                linha = " segundo";
			} 
			else {
                linha = " segundos";
			}
            diversos.playSound("OK");
            JOptionPane.showMessageDialog(null, "Teste de conexão realizado com sucesso.\nTempo do teste: " + valor + linha,
                                          Titulo, JOptionPane.INFORMATION_MESSAGE);
        }
        return 0;
    }
}
