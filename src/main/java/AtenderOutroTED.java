/*
 * Listens on loopback port 8020 in its own thread and serves one client per pass: each received
 * line has its double quotes removed and goes to Principal.frame.AtualizarArquivosAbertura, until
 * the client sends "Bye." or closes. The outer loop then binds a new server socket for the next
 * client and runs without end, logging an IOException and carrying on.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AtenderOutroTED extends Thread 
{
	private final static String svn_id = "Empresa Exemplo $Id: AtenderOutroTED.java 7397 2017-11-27 11:28:23Z admin $";
	
    public AtenderOutroTED(String str) 
    {
        super(str);
    }
    public void run() 
    {
    int portNumber = 8020; 
    while (true)
    {
        // getByName(null) yields the loopback address; try-with-resources closes all four
        // resources, freeing the port before the next pass binds it again.
        try (
        	ServerSocket serverSocket = new ServerSocket(portNumber, 0, InetAddress.getByName(null));
        		
            Socket clientSocket = serverSocket.accept();
            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));  
        ) 
        {
            String inputLine;
            Principal.ted_lib.EventoLog(5, "Aceitou conexão de outro TED");
            while ((inputLine = in.readLine()) != null) 
            {
            	Principal.ted_lib.EventoLog(5,"Recebeu: "+inputLine);
            	
            		// Quotes are stripped before the check, so a quoted "Bye." also ends the
            		// connection.
            		inputLine = inputLine.replace("\"", "");
            		if (inputLine.equals("Bye.")) 
                		break;
                 
            		Principal.frame.AtualizarArquivosAbertura(inputLine);
            }
        }
        catch (IOException e)
        {
        	Principal.ted_lib.EventoLog(5,"Ocorreu excessão: " + e.getMessage());
        }
        Principal.ted_lib.EventoLog(5,"Encerrou a conexão com outro TED");
    }
        
    }
}
