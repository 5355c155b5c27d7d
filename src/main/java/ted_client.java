/*
 * Keeps the client's settings and its list of transmission receipts as static state shared with
 * the rest of the program. VerComprovante opens one encrypted receipt through the native library,
 * scans its lines for destination state, protocol, date, time, document number and file name, and
 * appends a TComprovante to Comprovantes when every required field was found. LerConfiguracoes
 * fills the static folders, flags, schedule mode and SOCKS proxy fields from Ted.cfg, or from the
 * registry when that file cannot be opened, then passes the proxy data to the native library and
 * creates the work and history folders. SalvarConfiguracoes writes the current values into the
 * same property object and dumps it to Ted.cfg. Because prop is created only in LerConfiguracoes,
 * that method must run before SalvarConfiguracoes.
 */
import com.sun.jna.ptr.IntByReference;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ted_client {

  private static final String svn_id = "Exemplo Sistemas. $Id: ted_client.java 5363 2014-06-04 01:11:27Z admin $";
  
  public static final String NomeAplicacao = "TED2";
  public static final String VersaoTED_Depuracao = "3.05.0002";
  public static final String TituloPrograma = "Transmissão Eletrônica de Documentos - Versão ";
  public static final String NomeArquivoAjuda = "ted.hlp";
  public static final String ArqParamValidacao = "PARAM.TXT";
  public static final String ArqSaidaValidacao = "SAIDA.TXT";
  public static final String ArqSaidaComprovante = "SAIDA_COMPROVANTE.TXT";
  public static final String NomeArquivoIdentificacao = "IDENTIF.TXT";
  public static final String NomeArquivoTeste = "TESTECNX.TXT";
  /**
   * Folder holding the files to transmit. LerConfiguracoes takes it from "Pasta Para Enviar" and
   * falls back to Global.DiretorioCorrente when the stored value is empty.
   */
  public static String NomeDiretorioParaEnviar;
  
  /**
   * Rebuilt on every LerConfiguracoes call as the current directory plus "Trab", so its value
   * always comes from the current directory and never from the configuration.
   */
  public static String NomeDiretorioTrabalho;
  public static final String PadraoDiretorioTrabalho = "Trab";
  /**
   * Folder of receipt files. VerComprovante builds each receipt path under it, so it must be set
   * by LerConfiguracoes first; when nothing is stored it defaults to the current directory plus
   * "Salv".
   */
  public static String NomeDiretorioSalvamento;
  public static final String PadraoDiretorioSalvamento = "Salv";
  /**
   * Set to the current directory plus "Hist" by LerConfiguracoes, which also creates the folder if
   * it is missing.
   */
  public static String NomeDiretorioHistorico;
  public static final String PadraoDiretorioHistorico = "Hist";
  
  /**
   * Export and import folders for receipts. They are empty when not configured, and
   * SalvarConfiguracoes writes each one only when it is not null.
   */
  public static String NomeDiretorioExportacaoComprovantes;
  public static String NomeDiretorioImportacaoComprovantes;  
  
  public static String ArquivoHelp;
  public static String UltimoDestinoTransmissao;  // último estado destino para a transmissão
  public static String EmailContribuinte;         // e-mail do contribuinte
  /**
   * Computed once, when the class is initialized, from Global.DiretorioCorrente.
   * Global.DiretorioCorrente must therefore hold the program folder before ted_client is first
   * touched, and later changes to it do not move the file.
   */
  static final String NomeArquivoConfiguracao = Global.DiretorioCorrente + File.separator + "Ted.cfg";
  /**
   * Turned on only by the exact text "Sim" in Ted.cfg or "True" in the registry; any other value,
   * or a missing one, leaves it false.
   */
  public static boolean OpcaoExigirAutenticacao;

  /**
   * One receipt entry as listed to the user. The constructor sets every text field to an empty
   * string, so code can test fields with equals("") without null checks. Removido starts false.
   * VerComprovante never fills NumTipoDoc or DescricaoDoc, so they keep 0 and "".
   */
  public static class TComprovante {

    String Documento;  // número do documento transmitido
    String UF_Destino; // estado destino do documento
    String protocolo;  // protocolo de recepção
    String Data;       // Data da transmissão
    String hora;       // Hora da transmissão
    String Arquivo;    // nome do arquivo de comprovante
    String ArquivoTED; // nome do arquivo TED
    int NumTipoDoc;
    String DescricaoDoc;
    boolean Removido;

    public TComprovante() {
      Documento = new String("");
      UF_Destino = new String("");
      protocolo = new String("");
      Data = new String("");
      hora = new String("");
      Arquivo = new String("");
      ArquivoTED = new String("");
      NumTipoDoc = 0;
      DescricaoDoc = new String("");
    }
  }
  /**
   * Shared receipt list. VerComprovante only appends and does no duplicate check, so reading the
   * same file twice gives two entries.
   */
  public static ArrayList<TComprovante> Comprovantes = new ArrayList<>();

  /**
   * Null until LerConfiguracoes creates it; each call replaces it with a new, empty object before
   * loading.
   */
  static public IniProperties prop;

  /**
   * Opens the address in the system browser. An IOException is only printed. A malformed address
   * makes URI.create throw IllegalArgumentException, and a platform without desktop support makes
   * getDesktop throw; neither is caught here.
   */
  public static void gotoweb(String url) {
    try {
      Desktop.getDesktop().browse(URI.create(url));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Nome is a bare file name inside NomeDiretorioSalvamento. Returns -1 when the native library
   * cannot open the file, after a sound and an error dialog. Otherwise it returns 0 whether or not
   * a receipt was added, so callers see success even for a file that did not parse.
   */
  public static int VerComprovante(String Nome) {

    // ABRE O ARQUIVO DE COMPROVANTE QUANDO ESTÁ ENCRIPTADO
    byte[] Buffer = new byte[Global.TamBuffer];
    // Filled by the native library with the error text that is shown in the dialog.
    byte[] MsgErro = new byte[Global.TamMsgErro];
    IntByReference Lido = new IntByReference();
    int valor;
    String Titulo = "Consultando Comprovantes";
    String NomeArquivo = NomeDiretorioSalvamento + File.separator + Nome;

    // A nonzero result means the open failed. The method then returns before FecharArquivoCripto
    // is reached.
    valor = Principal.ted_lib.AbrirArquivoCripto(NomeArquivo, MsgErro, Global.TamMsgErro);
    if (valor != 0) {
      String msg = diversos.ByteToString(MsgErro);
      diversos.playSound("Erro");
      JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    // All fields start empty. A receipt is added only if Documento, protocolo, Data, hora and
    // UF_Destino all end non-empty; ArquivoTED may stay empty.
    String Documento = "";
    String protocolo = "";
    String Data = "";
    String hora = "";
    String UF_Destino = "";
    String ArquivoTED = "";
    // Reads one record at a time into the 400-byte buffer. Lido holds how many bytes were really
    // read, so only that many are turned into the line. A line that does not parse (an exception)
    // leaves the receipt unread: none is added.
    try {
    while (Principal.ted_lib.LerArquivoCripto(Buffer, Buffer.length, MsgErro, Global.TamMsgErro, Lido) == 0) {
      String linha = diversos.NBytesToString(Buffer, Lido.getValue());
      // Until either value is known, each whole trimmed line is compared with the state names in
      // parametros.DadoUF, and a match stores that entry's Sigla. After a protocol or a state is
      // found, no more lines are matched against state names.
      if (protocolo.equals("") && UF_Destino.equals("")) {  // ainda não encontrou protocolo nem destino
        // isola o destino pois o protocolo é antecedido pelo nome do destino
        String estado = linha.trim();
        for (int i = 0; i < parametros.DadoUF.size(); i++) {
          if (parametros.DadoUF.get(i).Nome.equals(estado)) {
            UF_Destino = parametros.DadoUF.get(i).Sigla;
            break;
          }
        }
      }
      // separar campo do protocolo
      String[] campo = linha.split(":");
      // split drops trailing empty pieces, so a line made only of colons, such as ":", gives an
      // empty array and is skipped. An empty line gives one empty piece and falls through without
      // matching any field.
      if (campo.length <= 0) {
        continue;
      }
      // continuar a quebra do campo para extrair os dados de data e hora
      String TipoCampo = campo[0].trim();
      // The line must split on ':' into at least six pieces. For example "Nro Protocolo:P1 Data:X
      // Hora:10:20:30" gives protocolo "P1", Data "X" and hora "10:20:30". A space right after the
      // colon makes the first space-separated word empty, and fewer pieces throw
      // ArrayIndexOutOfBoundsException, which the catch below turns into no receipt.
      if (TipoCampo.equals("Nro Protocolo") || TipoCampo.equals("Protocolo TED")) {
        // A protocol line seen before any recognized state name gets "RS" as its destination.
        if (UF_Destino.equals("")) { // deu algum erro
          UF_Destino = "RS";
        }
        String[] campo2 = campo[1].split(" ");
        protocolo = campo2[0];
        // separar a data da string seguinte
        campo2 = campo[2].split(" ");
        Data = campo2[0];
        hora = campo[3] + ":" + campo[4] + ":" + campo[5];
      }
      if (TipoCampo.equals("Documento")) {
        // The document number is the text between the colon and "Chave", without the one character
        // just before "Chave". For example "Documento:ABC Chave:..." gives "ABC". The line must
        // contain "Chave", or the substring bounds are negative and the receipt does not parse.
        Documento = campo[1].substring(0, campo[1].indexOf("Chave") - 1).trim();
      }
      // The "Nome" line ends the scan, so lines after it are never read. Only the text up to the
      // next colon is kept: "Nome:C:\x.ted" gives "C".
      if (TipoCampo.equals("Nome")) {
        // saiu das linhas com informações do protocolo
        ArquivoTED = campo[1].trim();
        break;
      }
    }
    } catch (RuntimeException e) {
      Documento = "";
    }
    // fecha o arquivo legível
    Principal.ted_lib.FecharArquivoCripto();
    // verificar se leu o protocolo
    if (!Documento.equals("") && !protocolo.equals("") && !Data.equals("") && !hora.equals("") && !UF_Destino.equals("")) {
      TComprovante NovoComp = new ted_client.TComprovante();
      NovoComp.Documento = Documento;
      NovoComp.protocolo = protocolo;
      NovoComp.UF_Destino = UF_Destino;
      NovoComp.Data = Data;
      NovoComp.hora = hora;
      // Stores the bare name as given, not the full path under NomeDiretorioSalvamento.
      NovoComp.Arquivo = Nome;
      NovoComp.ArquivoTED = ArquivoTED;
      NovoComp.Removido = false;
      ted_client.Comprovantes.add(NovoComp);
    }
    return 0;
  }

  /**
   * Fills the static settings from Ted.cfg when it opens, otherwise from the registry. Both paths
   * then hand the SOCKS data to the native library, read schedule bands and internet settings, and
   * ensure the work and history folders exist. A non-numeric value meets Integer.parseInt, whose
   * NumberFormatException is not an IOException and leaves this method.
   */
  public static void LerConfiguracoes() {

    Principal.ted_lib.EventoLog(7, "LerConfiguracoes()");
    // ler o arquivo de configurações .CFG
    prop = new IniProperties();
    try {
      // A missing Ted.cfg raises FileNotFoundException, which is an IOException, so it sends
      // control to the registry branch.
      InputStream in = new BufferedInputStream(new FileInputStream(ted_client.NomeArquivoConfiguracao));
      prop.load(in);
      in.close();
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo colunas da lista de comprovantes");
      // Column widths are read as preferred widths, defaulting to 116, 56, 91 and 148 pixels. Only
      // the first four receipt columns and the first five schedule columns are restored.
      Principal.table_ListaComprovantes.getColumnModel().getColumn(0).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Coluna1", "116")));
      Principal.table_ListaComprovantes.getColumnModel().getColumn(1).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Coluna2", "56")));
      Principal.table_ListaComprovantes.getColumnModel().getColumn(2).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Coluna3", "91")));
      Principal.table_ListaComprovantes.getColumnModel().getColumn(3).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Coluna4", "148")));
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo colunas da agenda");

      Principal.table_ListaAgendamentos.getColumnModel().getColumn(0).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Agenda1", "125")));
      Principal.table_ListaAgendamentos.getColumnModel().getColumn(1).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Agenda2", "211")));
      Principal.table_ListaAgendamentos.getColumnModel().getColumn(2).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Agenda3", "49")));
      Principal.table_ListaAgendamentos.getColumnModel().getColumn(3).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Agenda4", "69")));
      Principal.table_ListaAgendamentos.getColumnModel().getColumn(4).
              setPreferredWidth(Integer.parseInt(prop.getProperty("Interface", "Agenda5", "86")));

      // Reads Recente0 up to Recente(quantos-1) in that order. SalvarConfiguracoes stores the
      // combo items in reverse, newest last item first.
      int quantos = Integer.parseInt(prop.getProperty("Interface", "Quantos arquivos recentes", "0"));
      for (int i = 0; i < quantos; i++) {
        Principal.IncluiArquivoRecente(prop.getProperty("Interface", "Recente" + i));
      }
      ted_client.UltimoDestinoTransmissao = prop.getProperty("Interface", "Ultimo Destino", "RS");
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo configurações do usuário");
      ted_client.EmailContribuinte = prop.getProperty("Config", "E-mail do Contribuinte", "");
      // The default "Não" and the saved "Nao" both compare unequal to "Sim", so either one gives
      // false.
      ted_client.OpcaoExigirAutenticacao = prop.getProperty("Config", "Exigir Autenticacao", "Não").equals("Sim");
      // ler o conteúdo do diretório que terá os arquivos para serem enviados
      ted_client.NomeDiretorioParaEnviar = prop.getProperty("Config", "Pasta Para Enviar", "");
      // An empty folder becomes the current directory and is written back into prop, so the next
      // save keeps it.
      if ("".equals(ted_client.NomeDiretorioParaEnviar)) {
        // não existe em CFG, ler o diretório corrente
        ted_client.NomeDiretorioParaEnviar = Global.DiretorioCorrente;
        prop.setProperty("Config", "Pasta Para Enviar", ted_client.NomeDiretorioParaEnviar);
      }
      // ler as configurações dos comprovantes
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo configurações dos comprovantes");
      ted_client.NomeDiretorioExportacaoComprovantes = prop.getProperty("Config", "Pasta De Exportacao de Comprovantes", "");
      ted_client.NomeDiretorioImportacaoComprovantes = prop.getProperty("Config", "Pasta De Importacao de Comprovantes", "");
      ted_client.NomeDiretorioSalvamento = prop.getProperty("Config", "Pasta De Comprovantes", "");
      ted_client.EmailContribuinte = prop.getProperty("Config", "E-mail do Contribuinte", "");
      // modo agenda se for para realizar um agendamento
      String str;
      // Text that matches none of the three names leaves Principal.ModoAgenda unchanged.
      str = prop.getProperty("Config", "Modo Agenda", "AGENDA_DESATIVADA");
      if (str == null) {
        str = "";
      }
      if (str.equals("AGENDA_DESATIVADA")) {
        Principal.ModoAgenda = Agenda.AGENDA_DESATIVADA;
      } else if (str.equals("AGENDA_IMEDIATA")) {
        Principal.ModoAgenda = Agenda.AGENDA_IMEDIATA;
      } else if (str.equals("AGENDA_HORARIO")) {
        Principal.ModoAgenda = Agenda.AGENDA_HORARIO;
      }
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo configurações de funcionamento do TED");
      // Ted.cfg stores flags as "Sim"/"Nao". Only "Sim" sets a flag, and PodeInterromperTx
      // defaults to true.
      Principal.DeveFecharTed = prop.getProperty("Config", "Deve encerrar", "Nao").equals("Sim");
      Principal.DeveDesligarMaquina = prop.getProperty("Config", "Deve desligar", "Nao").equals("Sim");
      Principal.PodeInterromperTx = prop.getProperty("Config", "Pode interromper", "Sim").equals("Sim");
      // ler as configurações do servidor SOCKS
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo configurações de SOCKS");
      form_cfg_socks.EnderecoServidorSOCKS = prop.getProperty("Servidor SOCKS", "Endereco do Servidor", "");
      // Defaults to port 1080 when the key is absent.
      form_cfg_socks.PortaServidorSOCKS = Integer.parseInt(prop.getProperty("Servidor SOCKS", "Porta do Servidor", Integer.toString(1080)));
      form_cfg_socks.EhConexao_SOCKS5 = prop.getProperty("Servidor SOCKS", "Conexao SOCKS5", "Nao").equals("Sim");
      form_cfg_socks.UsuarioSOCKS = prop.getProperty("Servidor SOCKS", "Usuario", "");
      form_cfg_socks.SenhaSOCKS = prop.getProperty("Servidor SOCKS", "Senha", "");
      // With current directory D, the fallback is D + separator + "Salv". It is also stored in
      // prop so it is saved later.
      if ("".equals(ted_client.NomeDiretorioSalvamento)) {   // não existe guardado em prop
        ted_client.NomeDiretorioSalvamento = Global.DiretorioCorrente + File.separator + PadraoDiretorioSalvamento;
        prop.setProperty("Config", "Pasta De Comprovantes", ted_client.NomeDiretorioSalvamento);
      }
    }
    catch (IOException ex) {
      // One 1000-byte buffer is shared by every registry read in this branch.
      byte[] Valor = new byte[1000];
      // não conseguiu achar o arquivo .CFG, procurar as informações no Registry
      Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Não conseguiu abrir o arquivo de configuração: "
              + ted_client.NomeArquivoConfiguracao + "\nErro: " + ex.getMessage());
      // verificar se existe o registry
      if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pasta De Comprovantes", Valor, Valor.length) == 0) {
        // chave existe, pode ler valores
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Deve desligar", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Principal.DeveDesligarMaquina = StrValor.equals("True");
        } else {
          Principal.DeveDesligarMaquina = false;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Deve desligar: " + Principal.DeveDesligarMaquina);
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Deve encerrar", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Principal.DeveFecharTed = StrValor.equals("True");
        } else {
          Principal.DeveFecharTed = false;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Deve encerrar: " + Principal.DeveFecharTed);
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "DialUp", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Internet.EhDialUp = StrValor.equals("1");
        } else {
          Internet.EhDialUp = false;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: DialUp: " + Internet.EhDialUp);
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "DialUp_Conexao", Valor, Valor.length) == 0) {
          Internet.ConexaoDialUpAtiva = diversos.ByteToString(Valor);
        } else {
          Internet.ConexaoDialUpAtiva = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: DialUp_Conexao: " + Internet.ConexaoDialUpAtiva);
        // numero máximo de discagens
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "DialUp_Discagens", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          // Defaults are 3 dial attempts, 5 for inactivity and 60 for the redial interval. A
          // present but non-numeric value throws NumberFormatException out of this catch block.
          Internet.MaxDiscagens = Integer.parseInt(StrValor);
        } else {
          Internet.MaxDiscagens = 3;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: DialUp_Discagens: " + Internet.MaxDiscagens);
        // tempo máximo de inatividade na conexão DialUp antes de encerrar a conexão
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "DialUp_Inatividade", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Internet.MaxInatividade = Integer.parseInt(StrValor);
        } else {
          Internet.MaxInatividade = 5;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: DialUp_Inatividade: " + Internet.MaxInatividade);
        // intervalo para retornar a última discagem
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "DialUp_Intervalo", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Internet.IntervaloDiscagem = Integer.parseInt(StrValor);
        } else {
          Internet.IntervaloDiscagem = 60;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: DialUp_Intervalo: " + Internet.IntervaloDiscagem);
        // endereço de e-mail do contribuinte
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "E-mail do Contribuinte", Valor, Valor.length) == 0) {
          ted_client.EmailContribuinte = diversos.ByteToString(Valor);
        } else {
          ted_client.EmailContribuinte = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: E-mail do Contribuinte: " + ted_client.EmailContribuinte);
        // exigir autenticação
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Exigir Autenticacao", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          ted_client.OpcaoExigirAutenticacao = StrValor.equals("True");
        } else {
          ted_client.OpcaoExigirAutenticacao = false;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Exigir Autenticacao: " + ted_client.OpcaoExigirAutenticacao);

        // modo agenda
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Modo Agenda", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          if (StrValor == null) {
            StrValor = "";
          }
          if (StrValor.equals("AGENDA_DESATIVADA")) {
            Principal.ModoAgenda = Agenda.AGENDA_DESATIVADA;
          } else if (StrValor.equals("AGENDA_IMEDIATA")) {
            Principal.ModoAgenda = Agenda.AGENDA_IMEDIATA;
          } else if (StrValor.equals("AGENDA_HORARIO")) {
            Principal.ModoAgenda = Agenda.AGENDA_HORARIO;
          }
        } else {
          // A missing value disables scheduling, while unknown text leaves the current mode as it
          // was.
          Principal.ModoAgenda = Agenda.AGENDA_DESATIVADA;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Modo Agenda: " + Principal.ModoAgenda);

        // diretório para manter os comprovantes da transmissão
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pasta De Comprovantes", Valor, Valor.length) == 0) {
          ted_client.NomeDiretorioSalvamento = diversos.ByteToString(Valor);
        } else {
          ted_client.NomeDiretorioSalvamento = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Pasta De Comprovantes: " + ted_client.NomeDiretorioSalvamento);
        // An empty stored folder gets the same "Salv" default as the Ted.cfg path, and it is
        // recorded in prop.
        if ("".equals(ted_client.NomeDiretorioSalvamento)) {    // não tinha guardado em Registry
          ted_client.NomeDiretorioSalvamento = Global.DiretorioCorrente + File.separator + PadraoDiretorioSalvamento;
          prop.setProperty("Config", "Pasta De Comprovantes", ted_client.NomeDiretorioSalvamento);
          Principal.ted_lib.EventoLog(7, "  LerConfiguracoes configurando: Pasta De Comprovantes: " + ted_client.NomeDiretorioSalvamento);
        }
        // diretório para exportar os comprovantes
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pasta De Exportacao de Comprovantes", Valor, Valor.length) == 0) {
          ted_client.NomeDiretorioExportacaoComprovantes = diversos.ByteToString(Valor);
        } else {
          ted_client.NomeDiretorioExportacaoComprovantes = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Pasta De Exportacao de Comprovantes: " + ted_client.NomeDiretorioExportacaoComprovantes);
        // diretório para importar os comprovantes
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pasta De Importacao de Comprovantes", Valor, Valor.length) == 0) {
          ted_client.NomeDiretorioImportacaoComprovantes = diversos.ByteToString(Valor);
        } else {
          ted_client.NomeDiretorioImportacaoComprovantes = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Pasta De Importacao de Comprovantes: " + ted_client.NomeDiretorioImportacaoComprovantes);
        // diretório dos arquivos para enviar
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pasta Para Enviar", Valor, Valor.length) == 0) {
          ted_client.NomeDiretorioParaEnviar = diversos.ByteToString(Valor);
        } else {
          ted_client.NomeDiretorioParaEnviar = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Pasta Para Enviar: " + ted_client.NomeDiretorioParaEnviar);
        // An empty send folder becomes the current directory, as in the Ted.cfg path.
        if ("".equals(ted_client.NomeDiretorioParaEnviar)) {
          // não existe em REGISTRY, ler o diretório corrente
          ted_client.NomeDiretorioParaEnviar = Global.DiretorioCorrente;
          prop.setProperty("Config", "Pasta Para Enviar", ted_client.NomeDiretorioParaEnviar);
          Principal.ted_lib.EventoLog(7, "  LerConfiguracoes configurando: Pasta Para Enviar: " + ted_client.NomeDiretorioParaEnviar);
        }
        // pode interromper a transmissão
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Pode interromper", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Principal.PodeInterromperTx = StrValor.equals("True");
        } else {
          // Defaults to true when absent, matching the Ted.cfg default.
          Principal.PodeInterromperTx = true;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Pode interromper: " + Principal.PodeInterromperTx);
        // número máximo de tentativas de transmissão
        if (Principal.ted_lib.LerDoRegistry("TED2\\Config", "Tentativas", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          Internet.MaxTentativas = Integer.parseInt(StrValor);
        } else {
          Internet.MaxTentativas = 3;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Tentativas: " + Internet.MaxTentativas);
        // achar os arquivos mais recentes da lista de arquivos da combobox Arquivo Para Transmissão
        if (Principal.ted_lib.LerDoRegistry("TED2\\Interface", "Quantos arquivos recentes", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          int quantos = Integer.parseInt(StrValor);
          for (int iArquivosRecentes = 0; iArquivosRecentes < quantos; iArquivosRecentes++) {
            Principal.ted_lib.LerDoRegistry("TED2\\Interface", "Recente" + iArquivosRecentes, Valor, Valor.length);
            StrValor = diversos.ByteToString(Valor);
            if (StrValor.equals("A:\\AIM.ZIP")) {
              continue;
            }
            if (StrValor.trim().length() == 0) {
              // ignorar este caso
              continue;
            }
            // incluir este último nome de arquivo na lista de arquivos recentes
            Principal.IncluiArquivoRecente(StrValor);
          }
        }
        // A present but empty value becomes "RS", but an absent value becomes "", unlike the
        // Ted.cfg path where absence gives "RS".
        if (Principal.ted_lib.LerDoRegistry("TED2\\Interface", "Ultimo Destino", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          ted_client.UltimoDestinoTransmissao = StrValor.length() > 0 ? StrValor : "RS";
        } else {
          ted_client.UltimoDestinoTransmissao = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: Ultimo Destino: " + ted_client.UltimoDestinoTransmissao);
        // Endereço do Servidor
        if (Principal.ted_lib.LerDoRegistry("TED2\\Servidor SOCKS", "Endereco do Servidor", Valor, Valor.length) == 0) {
          form_cfg_socks.EnderecoServidorSOCKS = diversos.ByteToString(Valor);
        } else {
          form_cfg_socks.EnderecoServidorSOCKS = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: SOCKS - Endereco do Servidor: " + form_cfg_socks.EnderecoServidorSOCKS);

        // Porta do Servidor
        if (Principal.ted_lib.LerDoRegistry("TED2\\Servidor SOCKS", "Porta do Servidor", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          // An empty value is treated as absent and gives port 1080.
          form_cfg_socks.PortaServidorSOCKS = StrValor.length() > 0 ? Integer.parseInt(StrValor) : 1080;
        } else {
          form_cfg_socks.PortaServidorSOCKS = 1080;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: SOCKS - Porta do Servidor: " + form_cfg_socks.PortaServidorSOCKS);
        // Versão da conexão (SOCKS4 ou SOCKS5)
        if (Principal.ted_lib.LerDoRegistry("TED2\\Servidor SOCKS", "Conexao SOCKS5", Valor, Valor.length) == 0) {
          String StrValor = diversos.ByteToString(Valor);
          form_cfg_socks.EhConexao_SOCKS5 = StrValor.equals("1");
        } else {
          form_cfg_socks.EhConexao_SOCKS5 = false;
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: SOCKS - Conexao SOCKS5: " + form_cfg_socks.EhConexao_SOCKS5);
        // Usuário
        if (Principal.ted_lib.LerDoRegistry("TED2\\Servidor SOCKS", "Usuario", Valor, Valor.length) == 0) {
          form_cfg_socks.UsuarioSOCKS = diversos.ByteToString(Valor);
        } else {
          form_cfg_socks.UsuarioSOCKS = "";
        }
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: SOCKS - Usuario: " + form_cfg_socks.UsuarioSOCKS);
        // senha
        if (Principal.ted_lib.LerDoRegistry("TED2\\Servidor SOCKS", "Senha", Valor, Valor.length) == 0) {
          form_cfg_socks.SenhaSOCKS = diversos.ByteToString(Valor);
        } else {
          form_cfg_socks.SenhaSOCKS = "";
        }
        // Logs only the password length, never its text.
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Lendo do Registry: SOCKS - Senha: " + form_cfg_socks.SenhaSOCKS.length() + " caracteres");
      } /* REGISTRY não tem nada */ else {
        Principal.ted_lib.EventoLog(7, "  LerConfiguracoes: Não achou Pasta de Comprovantes no Registry!");
        // caso não tenha descrito a pasta para enviar obter o diretório corrente
        ted_client.NomeDiretorioParaEnviar = Global.DiretorioCorrente;
        // The receipts folder gets the same default as when Ted.cfg does not name one.
        ted_client.NomeDiretorioSalvamento = Global.DiretorioCorrente + File.separator + PadraoDiretorioSalvamento;
        Principal.ModoAgenda = Agenda.AGENDA_DESATIVADA;
      }
    }

    // atualiza as informações SOCKS no DLL
    Principal.ted_lib.Informacoes_SOCKS(form_cfg_socks.EnderecoServidorSOCKS,
            (short) form_cfg_socks.PortaServidorSOCKS,
            form_cfg_socks.EhConexao_SOCKS5 ? (short) 1 : (short) 0,
            form_cfg_socks.UsuarioSOCKS,
            form_cfg_socks.SenhaSOCKS);

    // Cleared here and rebuilt below, so any earlier value is discarded.
    NomeDiretorioTrabalho = "";

    // Both run after either configuration source, so they see the values just loaded.
    Agenda.LeFaixasHorario();
    Internet.LeConfiguracoesInternet();

    // nome do diretório dos arquivos de trabalho / verificar a existencia do diretorio
    ted_client.NomeDiretorioTrabalho = Global.DiretorioCorrente + File.separator + ted_client.PadraoDiretorioTrabalho;
    // mkdir creates only the last folder level, so Global.DiretorioCorrente must already exist.
    if (!new File(ted_client.NomeDiretorioTrabalho).isDirectory()) {
      new File(ted_client.NomeDiretorioTrabalho).mkdir();
    }

    // verificar a existencia do diretorio
    ted_client.NomeDiretorioHistorico = Global.DiretorioCorrente + File.separator + ted_client.PadraoDiretorioHistorico;
    if (!new File(ted_client.NomeDiretorioHistorico).isDirectory()) {
      new File(ted_client.NomeDiretorioHistorico).mkdir();
    }
    Principal.ted_lib.EventoLog(7, "  retorno LerConfiguracoes");
  }

  /**
   * Copies the current settings into prop, records the receipts folder in the registry too, and
   * rewrites Ted.cfg. prop must already exist, so LerConfiguracoes has to have run.
   */
  public static void SalvarConfiguracoes() {

    // salvar largura das colunas
    for (int i = 0, j = 1; i < Principal.table_ListaComprovantes.getColumnCount(); i++, j++) {
      prop.setProperty("Interface", "Coluna" + j,
              Integer.toString(Principal.table_ListaComprovantes.getColumnModel().getColumn(i).getWidth()));
    }
    for (int i = 0, j = 1; i < Principal.table_ListaAgendamentos.getColumnCount(); i++, j++) {
      prop.setProperty("Interface", "Agenda" + j,
              Integer.toString(Principal.table_ListaAgendamentos.getColumnModel().getColumn(i).getWidth()));
    }

    // guardar a lista da combobox entre arquivos recentes
    int quantos = Principal.comboBox_ArquivoEnviar.getItemCount();
    // At most 10 entries are kept. With 12 items, only items 0 to 9 are saved.
    if (quantos > 10) {
      quantos = 10;  // salvar apenas os 10 mais recentes
    }
    prop.setProperty("Interface", "Quantos arquivos recentes", Integer.toString(quantos));

    // Stored in reverse: items [a, b, c] give Recente0=c, Recente1=b, Recente2=a. With 12 items j
    // starts at 9, so items 10 and 11 are dropped.
    for (int i = 0, j = quantos - 1; i < quantos; i++, j--) {
      prop.setProperty("Interface", "Recente" + i, Principal.comboBox_ArquivoEnviar.getItemAt(j));
    }

    if (ted_client.UltimoDestinoTransmissao != null) {
      prop.setProperty("Interface", "Ultimo Destino", ted_client.UltimoDestinoTransmissao);
    }

    // salvar as informações do e-mail do contribuinte
    prop.setProperty("Config", "E-mail do Contribuinte", ted_client.EmailContribuinte);

    // exigir autenticação
    prop.setProperty("Config", "Exigir Autenticacao", ted_client.OpcaoExigirAutenticacao ? "Sim" : "Nao");

    // salvar pasta dos arquivos para enviar
    if (ted_client.NomeDiretorioParaEnviar != null) {
      // Skipped when null, so an existing key in prop is left as it was.
      prop.setProperty("Config", "Pasta Para Enviar", ted_client.NomeDiretorioParaEnviar);
    }
    // Salvar pasta dos arquivos de comprovantes
    prop.setProperty("Config", "Pasta De Comprovantes", ted_client.NomeDiretorioSalvamento);
    // salvar informações no REGISTRY
    Principal.ted_lib.GravarNoRegistry("TED2\\Config", "Pasta De Comprovantes", ted_client.NomeDiretorioSalvamento);

    // Salvar o nome de guardar os arquivos de trabalho
    prop.setProperty("Config", "Pasta De Trabalho", ted_client.NomeDiretorioTrabalho);
    // guardar o diretório de importação dos comprovantes e de exportação
    if (ted_client.NomeDiretorioExportacaoComprovantes != null) {
      prop.setProperty("Config", "Pasta De Exportacao de Comprovantes", ted_client.NomeDiretorioExportacaoComprovantes);
    }
    if (ted_client.NomeDiretorioImportacaoComprovantes != null) {
      prop.setProperty("Config", "Pasta De Importacao de Comprovantes", ted_client.NomeDiretorioImportacaoComprovantes);
    }
    // modo agenda
    switch (Principal.ModoAgenda) {
      // Any mode outside these three writes nothing, leaving the previous "Modo Agenda" value in
      // prop.
      case Agenda.AGENDA_DESATIVADA:
        prop.setProperty("Config", "Modo Agenda", "AGENDA_DESATIVADA");
        break;
      case Agenda.AGENDA_IMEDIATA:
        prop.setProperty("Config", "Modo Agenda", "AGENDA_IMEDIATA");
        break;
      case Agenda.AGENDA_HORARIO:
        prop.setProperty("Config", "Modo Agenda", "AGENDA_HORARIO");
        break;
    }
    // Written as "Sim"/"Nao", which LerConfiguracoes reads back by comparing with "Sim".
    prop.setProperty("Config", "Deve encerrar", Principal.DeveFecharTed ? "Sim" : "Nao");
    prop.setProperty("Config", "Deve desligar", Principal.DeveDesligarMaquina ? "Sim" : "Nao");
    prop.setProperty("Config", "Pode interromper", Principal.PodeInterromperTx ? "Sim" : "Nao");
    // salvar as configurações do servidor SOCKS se estão definidas
    if (form_cfg_socks.EnderecoServidorSOCKS != null) {
      prop.setProperty("Servidor SOCKS", "Endereco do Servidor", form_cfg_socks.EnderecoServidorSOCKS);
      prop.setProperty("Servidor SOCKS", "Porta do Servidor", Integer.toString(form_cfg_socks.PortaServidorSOCKS));
      prop.setProperty("Servidor SOCKS", "Conexao SOCKS5", form_cfg_socks.EhConexao_SOCKS5 ? "Sim" : "Nao");
      if (form_cfg_socks.UsuarioSOCKS != null) {
        prop.setProperty("Servidor SOCKS", "Usuario", form_cfg_socks.UsuarioSOCKS);
      }
      if (form_cfg_socks.SenhaSOCKS != null) {
        prop.setProperty("Servidor SOCKS", "Senha", form_cfg_socks.SenhaSOCKS);
      }
    }

    try {
      // The PrintStream constructor creates or truncates Ted.cfg before the dump. A failure to
      // open the file is an IOException and is only printed.
      prop.dump(new PrintStream(ted_client.NomeArquivoConfiguracao));
    } catch (IOException ex) {
      ex.printStackTrace();
    }

  }
}
