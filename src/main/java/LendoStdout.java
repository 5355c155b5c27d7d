import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Thread that drains a pipe of captured output and writes complete lines to the native log
 * prefixed with DEBUG SSL; pin and pout must be connected before start.
 */
public class LendoStdout
extends Thread
{ // // // // // // // // // // // // // // // // // // // // // // // //
  private static final String svn_id= "Exemplo Soft. $Id: LendoStdout.java 4953 2013-09-29 20:21:58Z admin $";
  // // // // // // // // // // // // // // // // // // // // // // // //

  static volatile boolean EmExecucao ;
  public static volatile boolean Parar= false;

  public static PipedInputStream pin;
  public static PipedOutputStream pout;


   public LendoStdout( String name )
   {
     super(name);
   }

   public void run()
   { EmExecucao = true;
     String Lido= "" ;
     int i = -1;
     try
     {  do
       { pout.flush();
         i = pin.available();
         if(i != 0)
         {  Lido += readLine(pin);
            // Only text up to the last newline is treated as finished lines; the rest is kept for
            // the next pass.
            i = Lido.lastIndexOf("\n") ; // Descobre se tem alguma linha pronta pra usar. Pegar a ultima.
            String linha;
            if (i >= 0)
              linha = Lido.substring(0, i).replaceAll("[\r]","");
            else
              linha = Lido ;
            // Logs only finished lines; a partial one waits in Lido until its newline arrives.
            if (i >= 0)
              Principal.ted_lib.EventoLog (3, "DEBUG SSL:\nDEBUG SSL: " + linha.replaceAll("[\n]", "\nDEBUG SSL: "));

            // When there is no newline, i is -1 and substring(0) keeps the whole buffer, so the
            // partial text stays in Lido.
            if( Lido.length() > i)
              Lido = Lido.substring(i + 1);
           else
              Lido = "";
         }
         else
            sleep(100);
       } while (!Parar) ;
       EmExecucao = false;
     }
     catch (Exception e)
     {  Principal.ted_lib.EventoLog(3, "Erro interno 1000: " + e.getMessage());
        // On any exception the loop ends for good; isRunning then reports false, as after a stop,
        // while Parar stays unchanged.
        EmExecucao = false;
        return;
     }

   }

  /**
   * Reads only what is available without blocking; it returns early with a partial line when the
   * pipe is empty.
   */
  public synchronized  String readLine(PipedInputStream in)
    throws IOException
  {  String input= "";
     do
     {  int available= in.available();
        if( available == 0 ) return(input);
        byte[] b= new byte[available];
        in.read(b);
        // Bytes are decoded with the platform default charset, so a multibyte character split
        // across reads can be garbled.
        input += new String(b, 0, b.length) ;
     } while(!input.endsWith("\n") && !input.endsWith("\r\n") && !Parar);
     return(input);
  }

  public static boolean isRunning()
  { return(EmExecucao);

  }

}
