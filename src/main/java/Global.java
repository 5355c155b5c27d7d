public class Global
{ // // // // // // // // // // // // // // // // // // // // // // // //
    private static final String svn_id= "Exemplo Soft. $Id: Global.java 7434 2017-12-20 00:24:36Z admin $";
    // // // // // // // // // // // // // // // // // // // // // // // //

    ////////////////////////////////////////////////////////////
    //
    //  Classe Global - Global.java
    //
    //  - Guarda variáveis globais
    //
    ////////////////////////////////////////////////////////////


     // Versao do TED
    public static final int Maior_TED= 5 ;
    /**
     * Together with Maior_TED and Revisao_TED this gives version 5.5.2, which is separate from the
     * library version string below.
     */
    public static final int Menor_TED= 5 ;
    public static final int Revisao_TED= 2 ;

    public static final String NomeArquivoParametros = "parametros.dat";

    public static String DiretorioCorrente ;
    public static String DLL_ted_lib = "libted_lib5.dll";
    /**
     * Comma-separated with spaces, unlike the dotted VersaoMinimaTEDparaAgendamento, so the two
     * formats cannot be compared as plain strings.
     */
    public static String Versao_ted_lib = "5, 2, 0, 0"; // Versao da DLL

     // Menor versao do TED para agendamento
    public static String VersaoMinimaTEDparaAgendamento = "5.0.0";

    public static String ArquivoCom_UF_ParaSincronizarParametros = "UF_ParaSincronizarParametros.txt"; // Nome do Arquivo com UF para
                                            // Sincronizar Parametros


    /**
     * TamMsgErro is the length passed with every error buffer sent to the native library; the
     * buffer must be allocated with this same size.
     */
    public static int TamMsgErro = 300;
    public static int TamBuffer = 400;
    public static int TamAux = 100;

}
