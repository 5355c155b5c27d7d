/**
 * Holds the fixed field widths of three envelope record layouts and three holder classes whose
 * String fields carry one envelope's values. There are no methods. The widths are public static
 * final ints. The holders are bare field sets with no constructors and no access modifiers on
 * their fields, so every field starts null until code in the same package assigns it. A width
 * constant sits near the field it sizes, for example TAM_NOME_ARQUIVO_ZIP_PRN of 12 for
 * NomeArquivoZIP, and the trailing numbers on fields match those widths.
 */
public class Envelopes
{ // // // // // // // // // // // // // // // // // // // // // // // //
    private static final String svn_id= "Exemplo Soft. $Id: Envelopes.java 7138 2017-05-26 13:14:36Z admin $";
    // // // // // // // // // // // // // // // // // // // // // // // //

    public static final int TAM_FIXO_GIA = 4 ; 
    public static final int TAM_SEQUENCIA_GIA = 4 ; 
    public static final int TAM_NOME_ARQUIVO_GIA = 8 ; 
    public static final int TAM_QTDE_BYTES_GIA = 7 ; 
    public static final int TAM_TAM_REGISTRO_GIA = 5 ; 
    public static final int TAM_RECIBO_SINTEGRA_FISEPE = 4 ; 


    /**
     * Unlike the other two holders this one is an inner class, so each instance keeps a reference
     * to an enclosing Envelopes and can only be built from one, as in new Envelopes().new
     * EnvelopeGIA().
     */
    public class EnvelopeGIA
    { 
        String Fixo ;                               //  4
        String DataEntrega ;
        String HoraEntrega ;
        String NumeroProtocoloTransmissao ;
        String Sequencia ;
        String TipoDocumento ;
        String Email ;
        String Chave ;
        String NomeArquivo ;
        String QuantidadeBytes ;
        String TamanhoRegistro;
    }


    public static final int TAM_PROTOCOLO_SINTEGRA_FISEPE = 6 ;
    public static final int TAM_NOME_ARQUIVO_ZIP_PRN = 12 ;
    public static final int TAM_TAM_ARQUIVO_ZIP_PRN = 8 ;
    public static final int TAM_DATAHORA_ARQUIVO_ZIP_PRN = 19 ; 
    public static final int TAM_CAMINHO_ARQUIVO_PRN = 60 ; 
    public static final int TAM_NOME_ARQUIVO_TXT_PRN = 12 ;
    public static final int TAM_TAM_ARQUIVO_TXT_PRN = 9 ;
    public static final int TAM_DATAHORA_ARQUIVO_TXT_PRN = 19 ; 
    public static final int TAM_IND_ERRO_DLL_SERVER_PRN = 2 ; 
    public static final int TAM_DESCRICAO_ERRO_PRN = 50 ; 
    public static final int TAM_DETALHE_ERRO_PRN = 100 ; 
    /**
     * The five reserved areas of the PRN layout add up to 3 + 3 + 23 + 16 + 22 = 67 characters.
     */
    public static final int TAM_RESERVADO0_PRN = 3 ; 
    public static final int TAM_RESERVADO1_PRN = 3 ; 
    public static final int TAM_RESERVADO2_PRN = 23 ; 
    public static final int TAM_RESERVADO3_PRN = 16 ; 
    public static final int TAM_RESERVADO4_PRN = 22 ; 

    /**
     * Static nested, so it is built directly as new Envelopes.EnvelopePRN(); fields without a
     * width constant here get no length rule from this class.
     */
    public static class EnvelopePRN
    { 
        String CodigoRemetente ;
        String NumeroProtocoloTransmissao ;
        String TipoRemetente ;
        String IndicadorTesteProducaoRemetente ;
        String IndentificacaoSistema ;
        String TipoDocumento ;
        String IndicadorTesteProducao ;
        String Chave ;
        String DataRecebimento ;
        String HoraRecebimento ;
        String ReciboSintegra ;                      //  4
        String ProtocoloSintegra ;                   //  6
        String VersaoDocumento ;
        String ReleaseDocumento ;
        String ComplementoRelease ;
        String UnidadeFederacao ;
        String InscricaoEstadual ;
        String CNPJ ;
        String NomeArquivoZIP ;                      //  12
        String TamanhoArquivoZIP ;                   //  8
        String DataHoraGravacaoArquivoZip ;          //  19
        String CaminhoArquivo ;                      //  60
        String NomeArquivoTXT ;                      //  12
        String TamanhoArquivoTXT ;                   //  9
        String DataHoraArquivoTXT ;                  //  19
        String TamanhoArquivoTXT_Extensao ;
        String Reservado ;
        String AssinaturaSenha ;
        String ClasseDocumento ;
        String Email ;
        String NomeUsuario ;
        String NomeComputador ;
        String NomeSistemaOperacional ;
        String VersaoTED ;
        String NumeroDeSerieDiscoTED ;
        String TelefoneProvedor ;
        String NomeUsuarioProvedor ;
        String NomeMaquinaInternet ;
        String VersaoParametros ;
        String IP_MaquinaInternet ;
    }
    
    public static final int TAM_CAMINHO_ARQUIVO_GENERICO = 60 ;
    public static final int TAM_NOME_ARQUIVO_TXT_GENERICO = 60 ;
    public static final int TAM_AREA_RESERVADA_ENVELOPE_GENERICO = 128 ;

    /**
     * Also static nested; of its fields only CaminhoArquivo, NomeArquivo and AreaReservada have
     * widths set above, 60, 60 and 128.
     */
    public static class EnvelopeGENERICO
    {
        String VersaoLayout ;
        String CodigoRemetente ;
        String NumeroProtocoloTransmissao ;
        String TipoRemetente ;
        String IndentificacaoSistema ;
        String IndicadorTesteProducao ;
        String Chave ;
        String DataRecebimento ;
        String HoraRecebimento ;
        String ClasseDocumento ;
        String CaminhoArquivo ;                      //  60
        String NomeArquivo ;                         //  60
        String AssinaturaSenha ;
        String Email ;
        String NomeUsuario ;
        String NomeComputador ;
        String NomeSistemaOperacional ;
        String VersaoTED ;
        String NumeroDeSerieDiscoTED ;
        String TelefoneProvedor ;
        String NomeUsuarioProvedor ;
        String NomeMaquinaInternet ;
        String VersaoParametros ;
        String IP_MaquinaInternet ;
        String EnvelopeInvalido ;
        String ExtensaoCodigoRemetente ;
        String MD5Certificado ;
        String ExtensaoProtocoloTransmissao ;
        String AreaReservada ;                       //  128
    }

    /**
     * Distinct from the 128-character generic reserved area, so code that sizes a reserved field
     * must pick the constant by layout, as the two values differ.
     */
    public static final int TAM_AREA_RESERVADA = 75 ;

} //--- Envelopes
