import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds dial-up state in static fields shared by the whole program, so calls from more than one
 * thread would overwrite each other.
 */
public class Internet
{ // // // // // // // // // // // // // // // // // // // // // // // //
    private static final String svn_id= "Exemplo Soft. $Id: Internet.java 4026 2012-07-06 13:13:15Z admin $";
    // // // // // // // // // // // // // // // // // // // // // // // //

    ////////////////////////////////////////////////////////////
    //
    //  Classe Internet
    //
    //  - Controla a conexao com a internet (discada ou nao).
    //
    ////////////////////////////////////////////////////////////

    // Contantes de interface com o mundo
    public static final int CONEXAO_OK = 0;
    public static final int CONEXAO_DESISTIU = 1;
    public static final int CONEXAO_TENTANDO = 2 ;
    public static final int CONEXAO_ERRO_GRAVE = 3;
    public static final int CONEXAO_SEM = 4;
    public static final int CONEXAO_PERDEU = 5;
    public static final int CONEXAO_FALHOU_DISCAGEM = 6;

    /**
     * Seconds form_enviando waits between attempts; this class reads no interval from it.
     */
    public static final int INTERVALO_TENTATIVA = 10;


    static public boolean EhDialUp ; // Guarda se transmissao deve usar conexão discada
    static ArrayList<String> ConexoesDialUp ;
    static public String ConexaoDialUpAtiva  ; // Usada para discar
    static public String ErroDialUp ;
    static public String StatusDialUp ;      // Usada para apresentar estado geral da conexao
    static public boolean DialUpRuim ;       // Flag que informa se houve erro grave na conexao
    static public int Discagens ;            // Quantas discagens já realizadas
    static private Date UltimoErroDiscagem ; // Momento que ocorreu a última discagem.
    static private Date UltimaAtividade ;    // Momento que houve alguma requisição de dados pela net.
    static public int UltimoEstadoInternet;  // Guarda o último estado da internet
    static private boolean EstouDiscando;    // O TED já tentou ligar para internet, é apenas controle.

    // Configuravel pelo Usuario
    static public int MaxTentativas;
    static public int MaxDiscagens ;
    static public int MaxInatividade ; // Desconecta se nenhum pedido em MaxInatividade minutos
    static public int IntervaloDiscagem;

    /**
     * A missing key falls back to its default; a non-numeric value makes parseInt throw
     * NumberFormatException. A missing or unlisted configured connection marks dial-up as bad.
     */
    public static void LeConfiguracoesInternet()
    {   // Read DialUp
        EhDialUp = ted_client.prop.getProperty("Config", "DialUp","Não").equals("Sim") ;
        MaxDiscagens = Integer.parseInt(ted_client.prop.getProperty("Config", "DialUp_Discagens", "3"));
        MaxInatividade = Integer.parseInt(ted_client.prop.getProperty("Config", "DialUp_Inatividade", "5"));
        ConexaoDialUpAtiva = ted_client.prop.getProperty("Config", "DialUp_Conexao", "");
        IntervaloDiscagem = Integer.parseInt(ted_client.prop.getProperty("Config", "DialUp_Intervalo", "60"));
        MaxTentativas = Integer.parseInt(ted_client.prop.getProperty("Config", "Tentativas", "3"));

        if (!ExisteConexaoDialUp())
            DialUpRuim = true;
    }

    public static void GravaConfiguracoesInternet()
    {   // Grava DialUp
        ted_client.prop.setProperty("Config", "DialUp", EhDialUp ? "Sim": "Não");
        ted_client.prop.setProperty("Config", "DialUp_Discagens", Integer.toString(MaxDiscagens));
        ted_client.prop.setProperty("Config", "DialUp_Inatividade", Integer.toString(MaxInatividade));
        ted_client.prop.setProperty("Config", "DialUp_Conexao", ConexaoDialUpAtiva);
        ted_client.prop.setProperty("Config", "DialUp_Intervalo", Integer.toString(IntervaloDiscagem));
        ted_client.prop.setProperty("Config", "Tentativas", Integer.toString(MaxTentativas));
    }

    /**
     * The native call returns a negative value on error and zero when no connections exist;
     * otherwise the buffer holds names separated by semicolons.
     */
    public static boolean ListarConexoesDialUp()
    {
        byte [] Buffer = new byte [10000];
        IntByReference BytesRetornados = new IntByReference();
        byte[] MsgErro  = new byte[Global.TamMsgErro];

        // Lista todas as configuracoes da maquina do usuario
        int valor = Principal.ted_lib.ListarProvedoresConfigurados (Buffer,
                                                                  Buffer.length,
                                                                  BytesRetornados,
                                                                  MsgErro,
                                                                  Global.TamMsgErro);
        if (valor < 0)
        { ErroDialUp = diversos.ByteToString(MsgErro);
          return (false);
        }

        if (valor == 0)  // ok, mas não tem Conexão Discada cadastrada no Windows do Usuário.
        { ErroDialUp = "Não existem conexões Dial-Up cadastradas no Windows!";
          return (false);
        }

        // Each call lists the connections afresh.
        ConexoesDialUp = new ArrayList<>() ;

        // Only BytesRetornados bytes are converted, so stale data later in the 10000-byte buffer
        // is ignored.
        String msg = diversos.NBytesToString(Buffer, BytesRetornados.getValue());
        String [] campo = msg.split(";");
        for (int i = 0; i < campo.length; i++ )
          ConexoesDialUp.add(campo[i]);
        valor = ConexoesDialUp.size();
        return (true);
    }

    private static boolean ExisteConexaoDialUp()
    {
        if (!ListarConexoesDialUp())
          return (false);
        for (int i=0; i<ConexoesDialUp.size(); i++)
          if (ConexoesDialUp.get(i).equals(ConexaoDialUpAtiva))
            return (true);
        return (false);
    }

    /**
     * Choosing a connection clears the bad flag and the dial count, so the next state check may
     * dial at once.
     */
    public static void AtivarConexaoDialUp (String ativa)
    {
        DialUpRuim = false; // Reabilita usar Conexão Dial-Up
        ConexaoDialUpAtiva = ativa ;
        ResetaDiscagens();
    }

    public static boolean DesconectarInternet() // Requisita a desconexao da atual
    {
        byte[] MsgErro  = new byte[Global.TamMsgErro];

        if (!EhDialUp)
          return (true);

        UltimaAtividade = null;
        ResetaDiscagens();
        EstouDiscando = false;

        int valor = Principal.ted_lib.DesconectarProvedor (ConexaoDialUpAtiva,
                                                         MsgErro,
                                                         Global.TamMsgErro);
        // Any failure returns false with its text in ErroDialUp; one with empty error text also
        // marks dial-up bad.
        if (valor != 0)
        { ErroDialUp = diversos.ByteToString(MsgErro) ;
          if (ErroDialUp.equals(""))
            DialUpRuim = true;
          return (false);
        }
        return (true);
    }

    public static void ResetaDiscagens()
    {  Discagens = 0;
    }

	/**
	 * Returns one of the CONEXAO_ constants. Without dial-up it always returns CONEXAO_OK.
	 * Otherwise it reads the link state, drops the link after MaxInatividade minutes idle, and
	 * redials up to MaxDiscagens times, at least IntervaloDiscagem seconds apart.
	 */
	public static int EstadoInternet(boolean quer_conectar)
	{   IntByReference rFlagConexao = new IntByReference();
	    byte[] msg  = new byte[200];
	    byte[] MsgErro  = new byte[Global.TamMsgErro];
	    boolean FlagFalhouDiscagem = false;

	    if (!EhDialUp)
	    {  UltimoEstadoInternet= CONEXAO_OK ;
	       StatusDialUp= "";
	       // Always false here, since the state was just set to CONEXAO_OK.
	       if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
	       {   if (DialUpRuim)
	               UltimoEstadoInternet = CONEXAO_PERDEU;
	           StatusDialUp = ErroDialUp;
	           DialUpRuim = true;
	       }
	       return (UltimoEstadoInternet);
	    }

		//(1) Obter Estado da conexão local
		switch (Principal.ted_lib.ObterEstadoConexao (ConexaoDialUpAtiva,
		                                         rFlagConexao,
		                                         msg,
		                                         msg.length,
		                                         MsgErro,
		                                         Global.TamMsgErro))
		{  case 0: // OK
                     // Se foi Discar, atualiza o tempo de UltimaAtividade
                     if (rFlagConexao.getValue() == 0 && EstouDiscando)
                     {    // Ainda nao conectou
                          UltimaAtividade = new Date() ;
                          EstouDiscando = false;
                     }
     	             StatusDialUp = diversos.ByteToString(msg);
		    	     // Compares against the previous call's state, so the dial count resets only
		    	     // after two successive checks report OK.
		    	     if(UltimoEstadoInternet == CONEXAO_OK)  // Para verificar se acabou de conectar
		    	       ResetaDiscagens();
			         break ;
			// A native status of 1 means the dial failed; processing continues so a new attempt
			// can be made below, reported as CONEXAO_FALHOU_DISCAGEM.
			case 1:
                     StatusDialUp = diversos.ByteToString(MsgErro);
                     EstouDiscando = false;
                     UltimoErroDiscagem = new Date();   // Momento que ocorreu a última discagem.
                     FlagFalhouDiscagem = true;
			         break ;
			// When a serious error repeats while DialUpRuim is already set, it is reported as
			// CONEXAO_PERDEU rather than CONEXAO_ERRO_GRAVE.
			case 2: // Erros gráves
                     ErroDialUp = diversos.ByteToString (MsgErro);
                     UltimoEstadoInternet= CONEXAO_ERRO_GRAVE ;
                     if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                     {   if (DialUpRuim)
                             UltimoEstadoInternet = CONEXAO_PERDEU;
                         StatusDialUp = ErroDialUp;
                         DialUpRuim = true;
                     }
	                 return (UltimoEstadoInternet) ;
		}


        // Requeriu, então atualiza acesso e verifica se precisa discar
        if (quer_conectar)
            UltimaAtividade = new Date();
        else
        {  // Checa se demorou. Se sim, desliga a Conexão
                // With no recorded activity the idle check cannot run, so only the current link
                // state is reported.
                if (UltimaAtividade == null)
                {  // A primeira vez
                   if (rFlagConexao.getValue() == 1)
                       UltimoEstadoInternet = CONEXAO_OK;
                   else
                   {  UltimoEstadoInternet = CONEXAO_SEM ;
                   }
                   if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                   {   if (DialUpRuim)
                           UltimoEstadoInternet = CONEXAO_PERDEU;
                       StatusDialUp = ErroDialUp;
                       DialUpRuim = true;
                   }
                   return (UltimoEstadoInternet) ;
                }

                long delta = (new Date().getTime() - UltimaAtividade.getTime())/1000; // segundos


                // MaxInatividade is in minutes and delta in seconds; with the default of 5, the
                // link is dropped after more than 300 seconds idle.
                if (delta > MaxInatividade*60)
                {
                    if (rFlagConexao.getValue() == 1)
                    { // Desconecta por inatividade
                      if(DesconectarInternet())
        	            UltimoEstadoInternet= CONEXAO_SEM;
        	          else
        	          {  UltimoEstadoInternet = CONEXAO_ERRO_GRAVE ;
        	          }
                      EstouDiscando = false;
                    }
                    else
                    {
                      if (EstouDiscando)   // Já tentou fazer algo
                      {
                        UltimoEstadoInternet = CONEXAO_TENTANDO;
                      }
        	          else
        	          {  UltimoEstadoInternet = CONEXAO_SEM ;
        	          }
                    }
                    if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                    {   if (DialUpRuim)
                            UltimoEstadoInternet = CONEXAO_PERDEU;
                        StatusDialUp = ErroDialUp;
                        DialUpRuim = true;
                    }
                    return (UltimoEstadoInternet) ;
                }
                else    // Atualiza tempo para mensagem na GUI
                {   if (rFlagConexao.getValue() != 0)
                    {  delta = MaxInatividade*60 - delta;
                       StatusDialUp = "Conectado por ainda " + Enviar.StringTempo ((int) delta) + "." ;
                    }
                }

                // Sem conexao e sem discagem em andamento
                if (rFlagConexao.getValue() == 0 && !EstouDiscando)
                {
                    UltimoEstadoInternet = CONEXAO_SEM;
                    if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                    {   if (DialUpRuim)
                            UltimoEstadoInternet = CONEXAO_PERDEU;
                        StatusDialUp = ErroDialUp;
                        DialUpRuim = true;
                    }
                    return (UltimoEstadoInternet) ;
                }

        }

	    // Checa estado local de conexao, pode estar desconectado por inatividade
	    if (rFlagConexao.getValue() == 0 && !EstouDiscando)
	    {  // Nao esta conectado...
	       // After MaxDiscagens tries the count resets to zero, so a later call starts a fresh
	       // round of dialling.
	       if (Discagens >= MaxDiscagens)
           {   // Desiste e reinicia a quantidade de discagens
               ResetaDiscagens();
               UltimoEstadoInternet =  CONEXAO_DESISTIU ;

               if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
               {   if (DialUpRuim)
                       UltimoEstadoInternet = CONEXAO_PERDEU;
                   StatusDialUp = ErroDialUp;
                   DialUpRuim = true;
               }
               return (UltimoEstadoInternet) ;
           }
           else
           {   if (Discagens > 0) // Se é primeira discagem, liga imediatamente. Do contrário controla intervalo
               {
                  // UltimoErroDiscagem is set whenever Discagens is increased, so it is not null
                  // once Discagens is above zero.
                  long delta = (new Date().getTime() - UltimoErroDiscagem.getTime())/1000; // segundos

                  // Example: with an interval of 60 and 15 seconds since the last try, the message
                  // says to wait 45 seconds.
                  if (delta < IntervaloDiscagem)
                  { delta = IntervaloDiscagem - delta;
            	    StatusDialUp = "Esperando " + delta + " segundos para tentativa de discagem " + (Discagens + 1) + "." ;
            	    UltimoEstadoInternet = CONEXAO_TENTANDO ;

                    if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                    {   if (DialUpRuim)
                            UltimoEstadoInternet = CONEXAO_PERDEU;
                        StatusDialUp = ErroDialUp;
                        DialUpRuim = true;
                    }
                    return (UltimoEstadoInternet) ;
                  }
               }
           }
           // The time and count are updated before dialling, so a failed call still counts toward
           // MaxDiscagens and the wait interval.
           UltimoErroDiscagem = new Date();   // Momento que ocorreu a última discagem.
           Discagens ++;
           int valor = Principal.ted_lib.ConectarProvedor (ConexaoDialUpAtiva ,MsgErro, Global.TamMsgErro);

           if (valor == 0)
           {   // Intervalo para ver se conectou
               if(FlagFalhouDiscagem)
                  UltimoEstadoInternet= CONEXAO_FALHOU_DISCAGEM;
               else
            	   UltimoEstadoInternet= CONEXAO_TENTANDO;
               EstouDiscando = true;
           }
           else
           {   if (valor != 0)
               {
                  ErroDialUp = diversos.ByteToString(MsgErro);
	              UltimoEstadoInternet= CONEXAO_ERRO_GRAVE ;

                   if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
                   {   if (DialUpRuim)
                           UltimoEstadoInternet = CONEXAO_PERDEU;
                       StatusDialUp = ErroDialUp;
                       DialUpRuim = true;
                   }
                   return (UltimoEstadoInternet) ;
               }
           }
        }
	    else
	    {   if (rFlagConexao.getValue() == 1)
        	    UltimoEstadoInternet= CONEXAO_OK ;
        	else
	          UltimoEstadoInternet= CONEXAO_TENTANDO ;
        }

        if (UltimoEstadoInternet == CONEXAO_ERRO_GRAVE)
        {   if (DialUpRuim)
                UltimoEstadoInternet = CONEXAO_PERDEU;
            StatusDialUp = ErroDialUp;
            DialUpRuim = true;
        }
        return (UltimoEstadoInternet) ;
	}

}
