import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * JNA binding to the native library; the method names and parameter order must match its exports
 * exactly, or loading or calling fails.
 */
public interface Interface_ted_lib extends Library
{
  /**
   * Most calls return an int status and fill a byte[] Observacao or MsgErro buffer with the error
   * text, its capacity given by the int that follows.
   */
  public int AbrirArquivoCripto (String nomeArquivo, byte[] BodyBuffer, int tamBody);
  public int EventoLog (int Evento, String Msg) ;
  public void LogMsg (int nDebug, byte[] Observacao, int TamMsg);
  /**
   * IntByReference arguments are outputs the native side writes back, read afterwards with
   * getValue().
   */
  public int ObterTamanhoArquivo (String NomeArquivo,
                                  IntByReference Tamanho,
                                  IntByReference TamanhoAR,
                                  byte[] Observacao,
                                  int tamObservacao);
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
  public int FecharArquivoCripto ();
  public int CriarArquivoEncripto(String NomeArquivo, byte[] Ped_Head, int tamPedido);
  public int GravarArquivoEncripto(String BodyBuffer, byte[] head, int tamHead);
  public int GravarArquivoAgenda (String BodyBuffer, byte[] head, int tamHead);
  public int FecharArquivoEncripto ();
  public int ListarProvedoresConfigurados (byte[] buffer,
                                     int cbBuffer,
                                     IntByReference cbReturned,
                                     byte[] Observacao,
                                     int tamObservacao);
  public int ConectarProvedor (String nomeProvedor, byte[] Observacao,
                                     int tamObservacao);
  /**
   * msg is a byte[] buffer, as the other outputs, so the text the native side writes there
   * reaches the caller.
   */
  public int ObterStringEstadoConexao(int EstadoConexao, byte[] msg);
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
  public int DesconectarProvedor (String nomeProvedor,
                               byte[] Observacao,
                               int tamObservacao);
  public int AcharCaminhoPrograma (byte[] InternetProgramPath,
                                 int tamInternetProgramPath,
                                 byte[] Observacao,
                                 int tamObservacao,
                                 IntByReference BytesResposta);
  public int AbrirArquivoBinario (String NomeArquivo,
                                  byte[] arquivoResposta,  // Resposta
                                  int tamArquivoResposta);
  public int InformacoesAdicionais (byte[] TED_errors,
                                    int tam_TED_errors,
                                    byte[] DLL_errors,
                                    int tam_DLL_errors,
                                    byte[] GED_errors,
                                    int tam_GED_errors,
                                    byte[] Msg_Warnings,
                                    int tam_Msg_Warnings,
                                    byte[] Ped_Numero,
                                    int tam_Ped_Numero);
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
  public int CopiarArquivo (String atu, String novo, int xxx, byte[] Observacao,  // Resposta
                            int tam_obs);
  /**
   * Encriptar takes short lengths, so the result buffer size must fit in a signed 16-bit value, at
   * most 32767.
   */
  public int Encriptar (short encripta,
                        byte[] resultado,
                        short tamResultado,
                        String origem,
                        String password,
                        byte[] Msg_Warnings,
                        int tam_Msg_Warnings);
  public int CriarAssinaturaArquivo (String assinatura,
                                     byte[] Observacao,
                                     int tam_obs);

  public int Informacoes_SOCKS (String Host,
                                short Porta,
                                short ProtocoloSocks,
                                String SocksUsuario,
                                String SocksSenha);
  public int m_spd_clnt (String HostName,
                         String Port,
                         byte[] Msg_Programas_cliente,
                         String EnvelopeEntradaTransmissao,
                         String CertificadoA1,
                         String assinatura,
                         String ArquivoEntrada,
                         byte[] Msg_Warnings,
                         int tam_Msg_Warnings);
  /**
   * Unlike the other m_spd_clnt variants this one takes no warning buffer length, so Msg_Warnings
   * must be large enough for whatever the native side writes.
   */
  public int  m_spd_clnt_assincrono (String lpHost,                    // IN
                                     String usPort,                    // IN
                                     byte[] Msg,                       // OUT
                                     String EnvelopeEntradaTransmissao,
                                     String CertificadoA1,
                                     String assinatura,
                                     String ArquivoEntrada,
                                     byte[] Msg_Warnings ) ;
  public int m_spd_clnt_ssl (String HostName,
                             String Port,
                             byte[] Msg_Programas_cliente,    // OUT
                             String EnvelopeEntradaTransmissao,
                             String CertificadoA1,
                             String assinatura,
                             String ArquivoEntrada,
                             byte[] Msg_Warnings,
                             int tam_Msg_Warnings);
  /**
   * Versao_lida and tamHead are 16-bit outputs returned through ShortByReference.
   */
  public int LerCabecalhoGenerico (String msg,
                                   String MsgConhecida,
                                   String assinatura,
                                   ShortByReference Versao_lida,
                                   ShortByReference tamHead,
                                   byte[] Ped_Numero,
                                   byte[] Observacao,
                                   int tam_obs);

  public int GravarCarimboGenerico (String msg,
                                    String MsgConhecida,
                                    byte[] Ped_Numero,
                                    int tam_Ped_Numero);

  public int InfoTransmissao (byte[] cMsgExterno);  // OUT
  public int CancelarTransmissao ();
  public int LigarLog (String MsgConhecida, short ativo);
  public int ReceberNovosParametros (String nomeCliente,
                                     String key,
                                     byte[] Observacao,
                                     int tam_obs);
  public int EnumerarSintegra (String nomeProvedor,
                               byte[] buffer,
                               int cbBuffer,
                               IntByReference cbReturned,
                               byte[] Observacao,
                               int tam_obs );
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
  public int ObterAssinaturaMD5(String Url, int usPort,
                                byte[] AssinaturaMD5,
                                int tamAssinaturaMD5);
  public int ver_estatistica(IntByReference pdwEnvio, IntByReference pdwRecebido, IntByReference pdwCargaCertificado,
                             IntByReference pdwChkFinalByteEnviado, IntByReference pdwChkFinalbyteRecebido);
 public int GravarNoRegistry(String nomeAplicacao, String valor, String nome);
 public int LerDoRegistry(String nomeAplicacao, String Key, byte[] Valor, int tamValor);
 public int AnalisarMensagemRecebidaEx(byte[] cMsgExterno, int tamMsgExterno, byte[] pHeadetBody, int tamHeadBody);
} // Interface_ted_lib
