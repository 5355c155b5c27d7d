/*
 * Runs an identification exchange with a server and turns numeric transfer codes into user
 * messages and severities. TransmiteIdentificacao writes IDENTIF.TXT in the working directory with
 * the local parameter-file version and a value derived from it. It sends the file through
 * TransmiteArquivo, which collects machine details from Principal.ted_lib, calls m_spd_clnt and
 * stores the receipt file name in the static ArquivoRecibo. TransmiteIdentificacao then reads the
 * receipt's first line into static version fields. If the server holds newer parameters, it
 * extracts them into parametros.dat and reloads them. Failures leave text in MsgErro, built from
 * ObterMsgErro when the transfer itself fails.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/***
 *
 *** Funcoes auxiliares para o form enviar
 *
 ***/
public class enviar_aux {

	private static final String svn_id = "Exemplo Soft. $Id: enviar_aux.java 5128 2014-01-16 07:22:04Z admin $";

	/**
	 * These are set by TransmiteIdentificacao from the receipt. They are static, so every instance
	 * and caller sees the values from the last successful exchange.
	 */
	public static String UltimaVersao, TrocarVersao, UltimaVersaoPermitida;
	public boolean Eh_SincParametros;
	/**
	 * MsgErro is set to a default before each step, so an early return still carries the text of
	 * the step that failed.
	 */
	public String MsgErro;
  /**
   * TransmiteArquivo sets this after a successful transfer, and TransmiteIdentificacao reads it,
   * so the transfer must succeed first.
   */
  public static String ArquivoRecibo;
  
	/**
	 * Returns 0 on success and the literal 1 on local failures. When the transfer fails, it
	 * returns the severity from ObterGravidadeErro, so the caller can tell intermittent failures
	 * from permanent ones.
	 */
	public int TransmiteIdentificacao(String Maquina, String UF_TedServer,
			String SenhaTedServer) throws UnsupportedEncodingException 
	{
		BufferedWriter Output;
		int i1, valor, resultado;
		String auxiliar, NomeArquivoRecibo, Buf, NovaVersaoParametros;
    String[] campo;
		BufferedReader Input = null;
		String NomeArquivo;
		byte[] MsgErroExterno = new byte[Global.TamMsgErro];

		Principal.ted_lib.EventoLog(3,
				"TransmiteIdentificacao(" + Maquina + ")");

		NomeArquivo = ted_client.NomeDiretorioTrabalho + File.separator
		+ "IDENTIF.TXT";
		MsgErro = "ao tentar abrir " + NomeArquivo;
		try {
			Output = new BufferedWriter(new FileWriter(NomeArquivo));
		} catch (IOException e1) {
			MsgErro = "Não conseguiu criar " + NomeArquivo
			+ ". Deu erro: " + e1.getMessage();
			Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteIdentificacao: ERRO_PERMANENTE)");
			return (1);
		}
		// This joins the three parameter-version parts with dots, for example "1.2".
		auxiliar = parametros.Maior_VersaoParametros + "."
		+ parametros.Menor_VersaoParametros + "."
		+ parametros.Revisao_VersaoParametros;
		valor = 0;
		// Each character's code is added to twice the running value. For "1.2": '1' gives 49, then
		// '.' gives 98+46=144, then '2' gives 288+50=338, so the file holds "Versao;338;1.2". int
		// arithmetic wraps without error if the string is long enough to exceed its range.
		for (i1 = 0; i1 < auxiliar.length(); i1++) {
			valor = valor * 2 + auxiliar.charAt(i1);
		}
		try {
			Output.write("Versao;" + valor + ";" + auxiliar);
			// close also flushes the buffer, so a write error can show up here as well.
			Output.close();
		} catch (IOException e1) {
			MsgErro = "Não conseguiu gravar em " + NomeArquivo
			+ ". Deu erro: " + e1.getMessage();
			try { Output.close(); } catch (IOException e2) { }
			Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteIdentificacao: "+MsgErro+")");
			return (1);
		}

		// On success this call sets ArquivoRecibo, which the next step uses to find the receipt.
		resultado = TransmiteArquivo(Maquina, UF_TedServer,
				SenhaTedServer, NomeArquivo);
		if (resultado != 0) {
			MsgErro = ObterMsgErro(resultado);
			Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteIdentificacao: "+MsgErro+")");
			return (ObterGravidadeErro(resultado));
		}
		NomeArquivoRecibo = ted_client.NomeDiretorioTrabalho
		+ File.separator + ArquivoRecibo;
		MsgErro = "ao tentar abrir " + NomeArquivoRecibo;
		try {
			Input = new BufferedReader(new FileReader(NomeArquivoRecibo));
			// An empty receipt file makes ready false and is treated like a read error, returning
			// 1.
			if (Input.ready()) {
				Buf = Input.readLine();
				Input.close();
			} else
				throw new IOException();
		} catch (IOException e) {
			if (Input != null)
				try { Input.close(); } catch (IOException e2) { }
			Principal.ted_lib.EventoLog(3,
					"  Deu erro: " + e.getMessage());
			Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteIdentificacao: ERRO_PERMANENTE");
			return (1);
		}

		// separar o número da versão
		campo = Buf.split(";");
		UltimaVersao = campo[1];
		TrocarVersao = campo[2];
		UltimaVersaoPermitida = campo[3];
		if (campo.length > 4) {
			NovaVersaoParametros = campo[4];
		} else {
			MsgErro = "Não recebeu a versão do arquivo de parâmetros do sistema SERVIDOR.";
			Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteIdentificacao: "+MsgErro);
			return (1);
		}

		// So executa se o servidor tiver uma versao do arquivo de parametros
		// mais recente que esta
		if (parametros.TestarVersaoParametros(NovaVersaoParametros) < 0) { 
			// The native call extracts the new parameters from the receipt into parametros.dat.
			// LerParametro then reloads that file, so the values in memory match the server's
			// version.
			resultado = Principal.ted_lib.ReceberNovosParametros(
					NomeArquivoRecibo,
					Global.DiretorioCorrente + File.separator + "parametros.dat",
					MsgErroExterno, Global.TamMsgErro);
			if (resultado != 0) {
				// The native error text is decoded up to its first NUL.
				MsgErro = diversos.ByteToString(MsgErroExterno);
				Principal.ted_lib.EventoLog(3,
						"  retorno TransmiteIdentificacao: "+MsgErro+")");
				return 1;
			}

			// ler parametros.dat
			if (!parametros.LerParametro(Global.DiretorioCorrente
					+ File.separator + "parametros.dat")) {
				MsgErro = parametros.MsgErro;
				Principal.ted_lib.EventoLog(3,
						"  retorno TransmiteIdentificacao: "+MsgErro+")");
				return 1;
			}
		}
		Principal.ted_lib.EventoLog(3,
				"  retorno TransmiteIdentificacao: ERRO_NULO)");
		return 0;
	}

	/**
	 * Returns the native result code unchanged, with 0 meaning success. Only on success is
	 * ArquivoRecibo replaced.
	 */
	public static int TransmiteArquivo(String Maquina, String UF_TedServer,
			String SenhaTedServer, String NomeArquivoCompleto)
	throws UnsupportedEncodingException {
		byte[] recibo = new byte[1000];
		byte[] SenhaTedServerInterno = new byte[20];
		byte[] MsgErro = new byte[Global.TamMsgErro];
		byte[] NomeUsuario = new byte[100], NomeComputador = new byte[100];
    byte[] NomeSistemaOperacional = new byte[100], NumeroDeSerieDiscoTED = new byte[100];
    String NomeDiretorio, NomeArquivo, id_ted=null, versao_ted;
    int resultado;

		Principal.ted_lib.EventoLog(3,
				"TransmiteArquivo(" + Maquina + ", " + NomeArquivoCompleto + ")");

    // The native call fills the fixed-size byte buffers, but only the disk serial is used. If the
    // call fails, id_ted stays null and is passed on as null.
    resultado = Principal.ted_lib.InformacoesAdicionais(
        NomeUsuario, NomeUsuario.length,
        NomeComputador, NomeComputador.length,
        NomeSistemaOperacional, NomeSistemaOperacional.length,
        NumeroDeSerieDiscoTED, NumeroDeSerieDiscoTED.length,
        MsgErro, Global.TamMsgErro);
    if(resultado==0) {
      id_ted = diversos.ByteToString(NumeroDeSerieDiscoTED);
    }
    // The version reported to the server is fixed at 5.5.2, the same value TestarVersaoTED
    // compares against.
    versao_ted = "5.5.2";

    File fh = new File(NomeArquivoCompleto);
    // The full path is split into a directory and a bare file name for the native call. getParent
    // returns null for a path with no directory part.
    NomeDiretorio = fh.getParent();
    NomeArquivo = fh.getName(); // Tira o diretorio
    // The 20-byte buffer is zeroed. A non-empty password replaces the whole array with its bytes
    // in the platform default charset, so the array length then equals the password's byte length,
    // not 20.
    Arrays.fill(SenhaTedServerInterno, (byte) 0x00);
    if(!SenhaTedServer.equals(""))
      SenhaTedServerInterno = SenhaTedServer.getBytes();
    // The 1000-byte recibo buffer receives the receipt file name as NUL-terminated text.
    resultado = Principal.ted_lib.m_spd_clnt(Maquina, UF_TedServer, SenhaTedServerInterno,
		    id_ted, versao_ted,
		    NomeDiretorio,
		    NomeArquivo,
		    recibo, recibo.length);
		if (resultado != 0) {
	    Principal.ted_lib.EventoLog(3,
					"  retorno TransmiteArquivo: " + resultado);
			return (resultado);
		} else {
  		ArquivoRecibo = diversos.ByteToString(recibo);
      Principal.ted_lib.EventoLog(3, "  retorno TransmiteArquivo: 0");
      return (0);
    }
  }
	
  /**
   * Codes 15, 16, 17, 21 and 33 map to ERRO_INTERMITENTE. Those are the timeout, refused, dropped
   * and busy-connection cases in ObterMsgErro. Every other code, including unknown ones, maps to
   * ERRO_PERMANENTE.
   */
  public static int ObterGravidadeErro(int valor){
    switch(valor){
    	case 15:
    	case 16:
    	case 17:
      case 21:
      case 33:
        return(Enviar.ERRO_INTERMITENTE);
      default:
        return(Enviar.ERRO_PERMANENTE);
    }
  }
  /**
   * Maps a transfer code to a Portuguese message. Several cases read Internet.EhDialUp,
   * Enviar.InfoUpload.EhSSL or the SOCKS settings at call time, so the same code can give
   * different text.
   */
  public static String ObterMsgErro(int valor){
    String msg;

    switch(valor) {
      case 2:
        msg = "Autenticação não aceita no sistema SERVIDOR versão 1.";
        break;
      case 3:
        msg = "Autenticação não aceita no sistema SERVIDOR." +
            "\nInstale uma versão mais atualizada do TED.";
        break;
      case 4:
        msg = "Autenticação não aceita no sistema SERVIDOR.";
        if(Internet.EhDialUp)
          msg += "\nAcessou incorretamente um outro SERVIDOR." +
            "\nVerifique as configurações de DNS desta máquina e tente novamente.";
        else
          msg += "\nAcessou incorretamente um outro SERVIDOR." +
            "\nVerifique as configurações de gateway e DNS desta máquina e tente novamente.";
        break;
      case 5:
        msg = "Autenticação não aceita no sistema SERVIDOR.\n" +
        "Atualize o arquivo de parametros " +
        "selecionando a página Sobre e clicando em Atualizar.";
        break;
      case 15:
        msg = "Fim de tempo no TCP/IP.\nTente novamente.";
        break;
      case 19:
        if (Enviar.InfoUpload.EhSSL)
          msg = "Este Certificado Digital não está autorizado.\nTroque o Certificado Digital e tente novamente.";
        else
          msg = "Código do Remetente ou Senha inválido.\nVerifique seu código e senha e tente novamente.";
        break;
      case 16:
        msg = "Conexão recusada no sistema SERVIDOR.\nTente novamente mais tarde.";
        break;
      case 17:
        msg = "Caiu a conexão TCP/IP.\nTente novamente.";
        break;
      case 18:
        msg = "Remetente não está autorizado a enviar este documento.\nVerifique sua autorização junto ao órgão competente.";
        break;
      case 21:
        if(Internet.EhDialUp)
          msg = "Não conseguiu obter o IP do sistema SERVIDOR.\nVerifique as configurações de DNS desta máquina e tente novamente.";
        else
          msg = "Não conseguiu obter o IP do sistema SERVIDOR\nVerifique as configurações de gateway e DNS desta máquina e tente novamente.";
        break;
      case 22:
        if(Internet.EhDialUp)
          msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as configurações desta máquina.";
        else {
          // A non-empty SOCKS address selects the message that names its port and address.
          // Otherwise the message names port 8017.
          if(!form_cfg_socks.EnderecoServidorSOCKS.equals(""))
            msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as "
              + "configurações da rede local e/ou do firewall e/ou do servidor "
              + "SOCKS.\nA porta " + form_cfg_socks.PortaServidorSOCKS
              + " deve estar liberada para acessar o servidor SOCKS no endereço "
              + form_cfg_socks.EnderecoServidorSOCKS + ".\n"
              + "Revise as configurações de acesso à Internet através do Servidor "
              + "SOCKS feitas no TED.\n"
              + "Contate a SEFAZ de destino caso persistir o problema.";
          else
            msg = "Não conseguiu se conectar com o sistema SERVIDOR.\nVerifique as "
              + "configurações da rede local e/ou do firewall.\nA porta 8017 deve "
              + "estar liberada para a internet.\nContate a SEFAZ de destino caso "
              + "persistir o problema.";
        }
        break;
      case 20:
        if(Internet.EhDialUp)
          msg = "Problemas no funcionamento do TCP/IP.\n" +
            "Verifique as configurações desta máquina.";
        else
          msg = "Problemas no funcionamento do TCP/IP.\n" +
            "Verifique as configurações da rede local e/ou do firewall.\n" +
            "A porta 8017 deve estar liberada para a internet.";
        break;
      case 31:
        msg = "Erro de leitura no arquivo a ser enviado.";
        break;
      case 32:
        msg = "Leitura incompleta no arquivo a ser enviado.";
        break;
      case 50:
        msg = "Erro interno no sistema SERVIDOR.\nTente novamente " +
          "mais tarde.";
        break;
      case 100:
        msg = "O programa está ocupado na transmissão de outro arquivo.";
        break;
      case 101:
        msg = "Falta de recursos de sistema.";
        break;
      case 23:
        msg = "Não conseguiu acesso ao arquivo a ser enviado.";
        break;
      case 24:
        msg = "Não conseguiu ler o arquivo a ser enviado.";
        break;
      case 25:
        msg = "Erro interno. Verifique se existe nova versão do TED e instale-a.";
        break;
      case 26:
        msg = "Sistema SERVIDOR não aceitou a transmissão.\nTente " +
          "novamente mais tarde.";
        break;
      case 27:
        msg = "Não conseguiu criar o arquivo de comprovante.";
        break;
      case 28:
        msg = "Transferência do arquivo a ser enviado foi incompleta.";
        break;
      case 29:
        msg = "Erro de gravação no arquivo de comprovante.";
        break;
      case 30:
        msg = "Gravação incompleta no arquivo de comprovante.";
        break;
      case 51:
        msg = "O sistema SERVIDOR não reconheceu o arquivo enviado.";
        break;
      case 33:
        msg = "O sistema SERVIDOR está com muitas ligações.\nTente novamente mais tarde.";
        break;
      case 99:
        {
          // Code 99 fetches the server's own message into a 1000-byte buffer. Each carriage return
          // becomes a newline, so "a\r\nb" turns into "a\n\nb".
          byte[] msg2 = new byte[1000];
          Principal.ted_lib.ObterMsgErroServidor(msg2, 1000);
          msg = diversos.ByteToString(msg2);
          msg = msg.replace('\r','\n');
          break;
        }

      default:
        // Unknown codes keep the number in the text, for example 42 gives "Erro desconhecido.
        // (42). Atualize o TED!".
        msg = "Erro desconhecido. (" + valor + "). Atualize o TED!";
    }
    return msg;
  }  

}
