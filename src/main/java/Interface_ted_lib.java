/*
 * Declares the native functions the client calls through JNA, with callers reaching them as
 * Principal.ted_lib. Inputs go in as String, which JNA passes as a NUL-terminated copy, or as
 * short and int values. Outputs come back through byte[] buffers, usually followed by their
 * length, and through IntByReference or ShortByReference cells. Every method but LogMsg returns an
 * int status, and Internet reads its meaning call by call.
 */
import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Extending Library lets JNA build a proxy that maps each method by name to a native function; the
 * parameter types here must match the native signatures, since a mismatch is not detected when
 * loading.
 */
public interface Interface_ted_lib extends Library
{
  /**
   * tamMsgErro must not exceed MsgErro.length: a byte[] reaches the native side as a bare pointer,
   * so the passed length is its only bound, and the same holds for every buffer and length pair in
   * this interface.
   */
  public int AbrirArquivoCripto (String nomeArquivo, byte[] MsgErro, int tamMsgErro);
  public int EventoLog (int nivel, String Msg) ;
  public void LogMsg (int nDebug, byte[] dados, int tamDados);
  /**
   * The size comes back in two 32-bit cells; a Java int is signed, so a part of 2^31 or more reads
   * negative and must be widened with & 0xFFFFFFFFL before use, e.g. -1 becomes 4294967295.
   */
  public int ObterTamanhoArquivo (String NomeArquivo,
                                  IntByReference TamanhoParteMaisSignificativa,
                                  IntByReference TamanhoParteMenosSignificativa,
                                  byte[] Observacao,
                                  int tamObservacao);
  /**
   * Takes no file name or handle, so it reads from whatever file the native side holds open;
   * QtdeLida reports how many bytes were placed in BloqueoArquivo.
   */
  public int LerArquivoCripto (byte[] BloqueoArquivo,
                               int TamSolicitado,
                               byte[] Observacao,
                               int TamObservacao,
                               IntByReference QtdeLida);
  public int LerArquivoAgenda (byte[] BloqueoArquivo,
                               int TamSolicitado,
                               byte[] Observacao,
                               int TamObservacao,
                               IntByReference QtdeLida);
  /**
   * Takes no arguments, so it acts on state held by the native side rather than on anything passed
   * in.
   */
  public int FecharArquivoCripto ();
  public int CriarArquivoEncripto(String NomeArquivo, byte[] MsgErro, int tamMsgErro);
  public int GravarArquivoEncripto(String linha, byte[] MsgErro, int tamMsgErro);
  public int GravarArquivoAgenda (String linha, byte[] MsgErro, int tamMsgErro);
  public int FecharArquivoEncripto ();
  /**
   * Internet.ListarConexoesDialUp reads the result this way: below zero is an error with its text
   * in Observacao, zero means no connection is configured, and otherwise the first cbReturned
   * bytes of buffer hold names split on ';', e.g. "A;B" gives two entries.
   */
  public int ListarProvedoresConfigurados (byte[] buffer,
                                     int cbBuffer,
                                     IntByReference cbReturned,
                                     byte[] Observacao,
                                     int tamObservacao);
  /**
   * Internet treats 0 as a dial started and then polls ObterEstadoConexao; any other value is
   * taken as a grave error with its text in Observacao.
   */
  public int ConectarProvedor (String nomeProvedor, byte[] Observacao,
                                     int tamObservacao);
  /**
   * msg is a byte[] buffer, as the other outputs, so the text the native side writes there
   * reaches the caller.
   */
  public int ObterStringEstadoConexao(int EstadoConexao, byte[] msg);
  /**
   * Internet switches on the result: 0 is a good read with status text in lpszStatusBuffer, 1 a
   * failed dial with text in Observacao, 2 a grave error; EstadoConexao then reads 1 when
   * connected and 0 when not.
   */
  public int ObterEstadoConexao (String nomeReq,
                            IntByReference EstadoConexao,
                            byte[] lpszStatusBuffer,
                            int cchStatusBufferLen,
                            byte[] Observacao,
                            int tamObservacao);
  public int ListarProvedoresConectados (byte[] buffer,
                                      int cbBuffer,
                                      int dwFlags,
                                      int dwReserved,
                                      byte[] Observacao,
                                      int tamObservacao);
  /**
   * Internet.DesconectarInternet counts only 0 as success.
   */
  public int DesconectarProvedor (String nomeProvedor,
                               byte[] Observacao,
                               int tamObservacao);
  public int AcharCaminhoPrograma (byte[] InternetProgramPath,
                                 int tamInternetProgramPath,
                                 byte[] Observacao,
                                 int tamObservacao,
                                 IntByReference BytesResposta);
  public int AbrirArquivoBinario (String NomeArquivo,
                                  byte[] MsgErro,  // Resposta
                                  int tamMsgErro);
  /**
   * Fills four separate output buffers, each bounded only by the length passed after it, so every
   * pair must agree.
   */
  public int InformacoesAdicionais (byte[] NomeUsuario,
                                    int tamNomeUsuario,
                                    byte[] NomeComputador,
                                    int tamNomeComputador,
                                    byte[] NomeSistemaOperacional,
                                    int tamNomeSistemaOperacional,
                                    byte[] NumeroDeSerieDiscoTED,
                                    int tamNumeroDeSerieDiscoTED,
                                    byte[] MsgErro,
                                    int tamMsgErro);
  public int LerRegistroArquivo (byte[] BodyBuffer,
                                 int TamanhoBloco,
                                 byte[] Observacao,
                                 int tamObservacao,
                                 IntByReference BytesLidos);
  public int FecharArquivoBinario ();
  public int ObterVersao (byte[] lpwsVersaoLida,
                         int tamlpwsVersaoLida,
                         byte[] Msg_Programas_cliente,   // Resposta
                         int tamMsg_Programas_cliente,
                         byte[] MOSER_lib_versao,
                         int tamMOSER_lib_versao,
                         IntByReference BytesResposta );
  /**
   * Observacao has no length argument, so that buffer must be large enough for any text the native
   * side writes.
   */
  public int CrcCabecalho (String msg,
                           String MsgConhecida,
                           int tamMsg,
                           byte[] Observacao);
  public int ObterMsgErroServidor (byte[] cMsgExterno, int tamMsgExterno);

  public int VerificarVersaoDLL (String arquivo,
                                 String msg,
                                 byte[] Observacao,
                                 int tamObservacao,
                                 byte[] Msg_Programas_cliente,    // Resposta
                                 int tamMsg_Programas_cliente);

  public int MoverArquivo (String ant, String atu, byte[] Observacao,   // Resposta
                           int tam_obs);
  public int CopiarArquivo (String atu, String novo, int falharSeExistir, byte[] Observacao,  // Resposta
                            int tam_obs);
  /**
   * Encriptar takes short lengths, so the envelope length must fit in a signed 16-bit value, at
   * most 32767.
   */
  public int Encriptar (short TipoEncriptacao,
                        byte[] envelope,
                        short tamEnvelope,
                        String origem,
                        String destino,
                        byte[] MsgErro,
                        int tamMsgErro);
  public int CriarAssinaturaArquivo (String arquivo,
                                     byte[] Observacao,
                                     int tam_obs);

  /**
   * Porta is a signed short, so ports from 32768 to 65535 must be cast, e.g. (short) 40000 is
   * -25536, which keeps the same 16 bits.
   */
  public int Informacoes_SOCKS (String Host,
                                short Porta,
                                short ProtocoloSocks,
                                String SocksUsuario,
                                String SocksSenha);
  /**
   * SenhaTedServer is a byte[], not a String: JNA passes it as raw bytes with no terminating zero
   * added, so any terminator the native side looks for must be inside the array.
   */
  public int m_spd_clnt (String HostName,
                         String UF,
                         byte[] SenhaTedServer,
                         String id_ted,
                         String versao_ted,
                         String Diretorio,
                         String Arquivo,
                         byte[] NomeRecibo,
                         int tamNomeRecibo);
  /**
   * Unlike the other m_spd_clnt variants this one takes no length for its last buffer, so Reservado
   * must be large enough for whatever the native side writes.
   */
  public int  m_spd_clnt_assincrono (String lpHost,                    // IN
                                     String UF,                        // IN
                                     byte[] SenhaTedServer,            // IN
                                     String id_ted,
                                     String versao_ted,
                                     String Diretorio,
                                     String Arquivo,
                                     byte[] Reservado ) ;
  public int m_spd_clnt_ssl (String HostName,
                             String UF,
                             byte[] SenhaTedServer,
                             String id_ted,
                             String versao_ted,
                             String Diretorio,
                             String Arquivo,
                             byte[] MsgInicial,    // OUT
                             int tamMsgInicial);
  /**
   * TemComprovante and DeveCarimbar are 16-bit outputs returned through ShortByReference.
   */
  public int LerCabecalhoGenerico (String arquivo,
                                   String nomeComprovante,
                                   String diretorioSaida,
                                   ShortByReference TemComprovante,
                                   ShortByReference DeveCarimbar,
                                   byte[] InformacoesAdicionais,
                                   byte[] Observacao,
                                   int tam_obs);

  public int GravarCarimboGenerico (String arquivo,
                                    String carimbo,
                                    byte[] MsgErro,
                                    int tamMsgErro);

  /**
   * NomeRecibo has no length argument, so the buffer must hold whatever the native side writes.
   */
  public int InfoTransmissao (byte[] NomeRecibo);  // OUT
  public int CancelarTransmissao ();
  public int LigarLog (String nomeLog, short nivel);
  public int ReceberNovosParametros (String arquivoRecibo,
                                     String destino,
                                     byte[] Observacao,
                                     int tam_obs);
  public int EnumerarSintegra (String nomeProvedor,
                               byte[] buffer,
                               int cbBuffer,
                               IntByReference cbReturned,
                               byte[] Observacao,
                               int tam_obs );
  /**
   * Has no output parameter, so only the int status returns to Java.
   */
  public int PesquisaSintegra ( String cnpjTitular,
                              String MSGUserName,
                              String MSGPassword,
                              String MSGVersion,
                              String acao,
                              String ArquivoRetorno,
                              String ArquivoRetornoAux,
                              String arquivoCertificado,
                              String origem,
                              String assinatura,
                              String assinatura2,
                              String assinatura3,
                              String ArquivoRetorno2,
                              String arquivoCert2,
                              String cnpjMapaTrimestral,
                              String Reservado ) ;
  /**
   * tamTexto is given apart from texto; JNA encodes texto with its default string encoding, so for
   * non-ASCII text the byte count can differ from texto.length().
   */
  public int ObterAssinaturaMD5(String texto, int tamTexto,
                                byte[] AssinaturaMD5,
                                int tamAssinaturaMD5);
  public int ver_estatistica(IntByReference pdwEstado, IntByReference pdwPorcentagem, IntByReference pdwVelocidade,
                             IntByReference pdwTempo, IntByReference pdwTransmitido);
 public int GravarNoRegistry(String nomeAplicacao, String chave, String valor);
 /**
  * Valor is an output bounded by tamValor, while GravarNoRegistry takes its value as an input
  * String.
  */
 public int LerDoRegistry(String nomeAplicacao, String Key, byte[] Valor, int tamValor);
 public int AnalisarMensagemRecebidaEx(byte[] Recebido, int tamRecebido, byte[] AEnviar, int tamAEnviar);
} // Interface_ted_lib
