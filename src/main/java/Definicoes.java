/**
 * Holds integer length constants and one marker string shared across the program.
 * CalculoChaveSintegra reads TAM_IE as the count of registration characters it weighs and
 * TAM_CHAVE as the count of digits joined into the key. All are compile-time constants, so classes
 * that read them must be recompiled after a change.
 */
public class Definicoes {

  private static final String svn_id = "Acme Software $Id: Definicoes.java 7136 2017-05-26 13:11:03Z admin $";

  public static final int TAM_IDENT_SISTEMA             = 12;
  public static final int TAM_TIPO_DOCUMENTO            = 12;
  /**
   * Must stay at most 8. The key method fills digitos[0] to digitos[7] of a nine-slot array, so 9
   * would append the text null and more would go past the array's end.
   */
  public static final int TAM_CHAVE                     =  8;
  public static final int TAM_NUM_PROTOCOLO             =  7;
  public static final int TAM_EXTENSAO_PROTOCOLO_TRANSMISSAO = 6;
  public static final int TAM_CODIGO_REMETENTE          = 20;
  public static final int TAM_EXTENSAO_CODIGO_REMETENTE = 14;
  public static final int TAM_TIPO_REMETENTE            = 17;
  public static final int TAM_DATA                      =  8;
  public static final int TAM_HORA                      =  6;
  public static final int TAM_ENVELOPE_INVALIDO         =  1;
  /**
   * One character long, matching TAM_ENVELOPE_INVALIDO.
   */
  public static final String STRING_INVALIDO            = "I";
  public static final int TAM_VERSAO                    =  2;
  public static final int TAM_RELEASE                   =  2;
  public static final int TAM_COMPLEMENTO_RELEASE       =  2;
  public static final int TAM_EMAIL                     = 70;
  public static final int TAM_ASSINATURA                = 32;
  public static final int TAM_NOME_USUARIO              = 20;
  public static final int TAM_NOME_COMPUTADOR           = 20;
  public static final int TAM_NOME_SISTEMA_OPERACIONAL  = 71;
  public static final int TAM_STRING_VERSAO_TED         =  9;
  public static final int TAM_NUMEROSERIE_DISCOTED      =  8;
  public static final int TAM_NOME_MAQUINA_INTERNET     = 41;
  public static final int TAM_STRING_VERSAO_PARAMETROS  =  9;
  public static final int TAM_IP_MAQUINA_INTERNET       = 25;
  public static final int TAM_DELIMITADOR               =  2;
  public static final int TAM_TELEFONE_PROVEDOR         = 20;
  public static final int TAM_NOME_USUARIO_PROVEDOR     = 20;
  public static final int TAM_UF                        =  2;
  /**
   * The key method assigns weights only for positions 0 to 14. Above 14, later positions would
   * reuse the previous weight.
   */
  public static final int TAM_IE                        = 14;
  public static final int TAM_CNPJ                      = 14;
  public static final int TAM_CPF                       = 11;
  public static final int TAM_PERIODO_REFERENCIA        =  7;
  public static final int TAM_CRC                       =  8;
  public static final int TAM_VERSAO_LAYOUT             = 2;
  public static final int TAM_SENHA_TED_SERVER          = 20;
  
}
