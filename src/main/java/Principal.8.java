import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.border.Border;

public class Principal extends JFrame 
{
	private boolean bHorarioTransmissao;
	private ArrayList<String> NomeArquivosAbertura;
	public static int ModoAgenda;
	private int EstadoInterface;

	static Principal frame;
	static JComboBox<String> comboBox_ArquivoEnviar;
	private static JButton btnAgenda;            // Botao da Agenda
	private static int BotaoAgenda;
	private static JButton btnInternet; // botao da conexão internet
	private static JLabel lbl_ConexaoDialUp;
	private static Border emptyBorder = BorderFactory.createEmptyBorder();
	private Timer Timer1;
	static JLabel lbl_DataACs;
	static String EndFTP;
	public static Interface_ted_lib ted_lib;

	protected String AtualizarACsConfianca()
	{
		String ArqLocal = "";
		String MsgErro = "";

		ted_lib.EventoLog(3, "AtualizarACsConfianca()");
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);			

		// Pegar o endereço de transmissão da SEFA RS
		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		String EndTransmissao = "";
		for (int indiceDoc = 0; indiceDoc < parametros.InfoDocSefa.size(); indiceDoc++)
		{
			if (parametros.InfoDocSefa.get(indiceDoc).SEFA.equals("RS"))
			{
				EndTransmissao = parametros.InfoDocSefa.get(indiceDoc).EndTransmissao;
				break;
			}
		}

		// Modo DES ou PRO?
		EndFTP = "ftp://ftp";
		String ArqACsDES = "DES/ACCompactadoDES.zip";
		String ArqACsPRO = "PRO/ACCompactadoPRO.zip";
		String ArqACs = "";

		String[] campo = EndTransmissao.split("\\.");

		for (int indiceCampo = 1; indiceCampo < campo.length; indiceCampo++)
		{
			EndFTP += "." + campo[indiceCampo];
		}

		ArqACs = EndTransmissao.contains("des") ? ArqACsDES : ArqACsPRO;
		EndFTP += "/ACCompactado/" + ArqACs;

		URL url;
		
	    try 
	    {
			url = new URL(EndFTP);
		} 
	    catch (MalformedURLException ex) 
	    {
			MsgErro = "Erro FTP 01: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

	    URLConnection con;
	    
		try 
		{
			con = url.openConnection();
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 02: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
	    
		con.setConnectTimeout(30000);  // 30 segundos
		con.setReadTimeout(30000);  // 30 segundos
	    
	    long TempoInicial = new Date().getTime();
	    long TempoFinal;
	    BufferedInputStream in;
	    
	    try
	    {
	    in = new BufferedInputStream(con.getInputStream());
	    TempoFinal = new Date().getTime();
	    
	    long delta = (TempoFinal - TempoInicial);
	    long segundos = delta / 1000;
	    long milisegundos = delta % 1000;
	    ted_lib.EventoLog(3, "Acessou o FTP em " + segundos + " segundos e " + milisegundos + " milisegundos!");
	    }
	    catch (IOException ex)
	    {
			MsgErro = "Erro FTP 03: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			
	    	// Leitura online não funcionou, vamos ver se encontra arquivo local válido
			if (EndTransmissao.contains("des"))  
			{
				ArqLocal = Global.DiretorioCorrente + File.separator + "DES" + File.separator + "ACCompactadoDES.zip";
			}
			else
			{
				ArqLocal = Global.DiretorioCorrente + File.separator + "PRO" + File.separator + "ACCompactadoPRO.zip";
			}					
			
			File arquivoLocal = new File(ArqLocal);
			if (!arquivoLocal.exists())
			{
				MsgErro = ex.getMessage();
				frame.setCursor(hourglassCursor);
				return MsgErro;
			}
			
			FileInputStream entradaLocal;
			try 
			{
				entradaLocal = new FileInputStream(arquivoLocal);
			} 
			catch (FileNotFoundException ex2) 
			{
				MsgErro = "Erro FTP 04: " + ex2.getMessage();
				ted_lib.EventoLog(0, MsgErro);
				frame.setCursor(hourglassCursor);
				return MsgErro;
			}

			in = new BufferedInputStream(entradaLocal);
			
			EndFTP = ArqLocal;
	    }
	    
	    // Gerar arquivo local
	    String ArqTemp = Global.DiretorioCorrente + File.separator + "ACs.zip";
	    FileOutputStream out;
	    
		try 
		{
			out = new FileOutputStream(ArqTemp);
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 05: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		int bytesLidos = 0;
	    byte[] bytesIn = new byte[1024];
	   
	    try 
	    {
			while ((bytesLidos = in.read(bytesIn)) >= 0) 
			{
			        out.write(bytesIn, 0, bytesLidos);
			}
		} 
	    catch (IOException ex) 
	    {
	    	MsgErro = "Erro FTP 06: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

	    try 
	    {
			out.close();
		} 
	    catch (IOException ex) 
	    {
	    	MsgErro = "Erro FTP 07: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		try
		{
			in.close();
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 08: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		long TempoFinal2 = new Date().getTime();
		
	    long delta = (TempoFinal2 - TempoInicial);
	    long segundos = delta / 1000;
	    long milisegundos = delta % 1000;
        ted_lib.EventoLog(3, "Fim da leitura do arquivo no FTP em " + segundos + " segundos e " + milisegundos + " milisegundos!");
		
		// Carregar nesse arquivo todos os arquivos .cer do arquivo .zip
		KeyStore ks;
		try 
		{
			ks = KeyStore.getInstance("JKS");
		} 
		catch (KeyStoreException ex) 
		{
			MsgErro = "Erro FTP 09: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		try 
		{
			// keystore vazio
			ks.load(null, null); 
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			MsgErro = "Erro FTP 10: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (CertificateException ex) 
		{
			MsgErro = "Erro FTP 11: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 12: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		FileInputStream fis = null; 
		ZipInputStream zipIs = null; 
		ZipEntry zEntry = null; 
		String opFilePath = Global.DiretorioCorrente + File.separator + "arq.cer";
		FileOutputStream fos = null;
		
		int contadorCert = 0;
		
		try 
		{
			fis = new FileInputStream(ArqTemp); 
			zipIs = new ZipInputStream(new BufferedInputStream(fis));

			while ((zEntry = zipIs.getNextEntry()) != null) 
			{  
				try 
				{  
					fos = new FileOutputStream(opFilePath); 
				} 
				catch (FileNotFoundException ex) 
				{
					MsgErro = "Erro FTP 13: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}
				
				// extrair o arquivo
				try 
				{ 
					byte[] tmp = new byte[4 * 1024]; 
					ted_lib.EventoLog(3, "Extraindo o arquivo: " + zEntry.getName());
					int size = 0;

					while ((size = zipIs.read(tmp)) != -1) 
					{
						fos.write(tmp, 0, size);
					}
				} 
				catch (Exception ex) 
				{
					MsgErro = "Erro FTP 14: " + ex.getMessage();
					ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fos.close();
					return MsgErro;
				}  
				
				fos.close(); 

				try 
				{
					// Read the certificate from the file 
					fis = new FileInputStream(opFilePath);
				} 
				catch (FileNotFoundException ex) 
				{
					MsgErro = "Erro FTP 15: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}
				
				CertificateFactory cf;
				Certificate cert = null;
				
				try 
				{
					cf = CertificateFactory.getInstance("X.509");
				} 
				catch (CertificateException ex) 
				{
					try 
					{
						fis.close(); 
					} 
					catch (IOException ex2) 
					{
						MsgErro = "Erro FTP 16: " + ex2.getMessage();
				    	ted_lib.EventoLog(0, MsgErro);
						frame.setCursor(hourglassCursor);
						zipIs.close();
						return MsgErro;
					}
					
					MsgErro = "Erro FTP 17: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}  
				
				try 
				{
					cert = cf.generateCertificate(fis);
				} 
				catch (CertificateException ex) 
				{
					MsgErro = "Erro FTP 18: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fis.close();						
					return MsgErro;
				}  
				
				try 
				{
					// Add the certificate 
					ks.setCertificateEntry("Cert" + contadorCert, cert);
					contadorCert++;
				} 
				catch (KeyStoreException ex) 
				{
					MsgErro = "Erro FTP 19: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fis.close();						
					return MsgErro;
				}
				fis.close();
		    }
			
			zipIs.close();
			
			// Apaga arquivo temporário com todos cerificados
			File fileApaga = new File(ArqTemp);
			fileApaga.delete();
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 20: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 21: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		// Apaga arquivo temporário do certificado extraído
		File arquivo = new File(opFilePath);
		arquivo.delete();
					
		String ArqX = Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore + ".temp";

		try 
		{
			fos = new FileOutputStream(ArqX);
		} 
		catch (FileNotFoundException ex2) 
		{
			MsgErro = "Erro FTP 22: " + ex2.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		try 
		{
			ks.store(fos, SessaoSSL.trustStorePassword.toCharArray());  // guarda arquivo temp
		} 
		catch (KeyStoreException ex) 
		{
				MsgErro = "Erro FTP 23: " + ex.getMessage();
				ted_lib.EventoLog(0, MsgErro);
				frame.setCursor(hourglassCursor);
				return MsgErro;
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			MsgErro = "Erro FTP 24: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (CertificateException ex) 
		{
			MsgErro = "Erro FTP 25: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 26: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 27: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}  		
			
		try 
		{
			fos.close();
		} 
		catch (IOException ex2) 
		{
			MsgErro = "Erro FTP 28: " + ex2.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}			
		
		// Renomear ArquivoX --> TrustStore			
		File arquivoX = new File(ArqX);
		File arquivoFinal = new File(Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore);

		// Apaga trustore antigo
		arquivoFinal.delete();
	      	
		try
		{
		if (!arquivoX.renameTo(arquivoFinal))
		{
			MsgErro = "Erro FTP 29: Não conseguiu renomear " + arquivoX.getName() + " para " + arquivoFinal.getName();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
			}
		} 
		catch(Exception ex)
		{
			MsgErro = "Erro FTP 30: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		// Apaga arquivo zip local, 
		// se leu da internet o arquivo não existe, se não existir não faz nada
		if (!ArqLocal.isEmpty())
		{
			File arquivoAntigo = new File(ArqLocal);
			arquivoAntigo.delete();
		}

		// Atualiza a data no FORM principal
		lbl_DataACs.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(arquivoFinal.lastModified()));
		
		frame.setCursor(hourglassCursor);
		ted_lib.EventoLog(3, "  retorno AtualizarACsConfianca: true");
		return "";
	}

	protected boolean AtualizaArquivoParametros()
	{
		boolean retorno = false;

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);

		if (EsperaAgendaDesativa() == false)
		{
			hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			frame.setCursor(hourglassCursor);
			return false;
		}

		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);

		if (!form_enviando.ConfigurarRenovacaoParametros())
    	{
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog( null, "Não encontrou URL para atualização de parâmetros!" , "",
					JOptionPane.ERROR_MESSAGE);
			return false;
    	}

		Timer1.stop();

		btnInternet.setVisible(false);
		lbl_ConexaoDialUp.setText("");
		
		try 
		{
			form_enviando dialog = new form_enviando();
			dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
			dialog.setModal(true);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}

		if (form_enviando.RenovouParametros == true)
		{			
			Agenda.SincronizaAgendaParametros();
			retorno = true;
		}
		
		Timer1.start();
		return retorno;
	}

	
	protected boolean EsperaAgendaDesativa()
	{
		boolean val = false;

		switch(EstadoInterface)
		{
			case 0:
			{
				val = true;
				break;
			}
			case 1:
			case 2:
			case 3:
			{
				if (JOptionPane.showConfirmDialog( null, "A agenda está em funcionamento. Deseja desativá-la para concluir a operação?","",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
				{
					val = false;
				}
				else
				{
					MudaModoAgenda(0);
					val = true;
				}
				break;
			}
		}
		return val;
	}
	
	private void MudaModoAgenda(int novo_modo)
	{
		switch (novo_modo)
		{
			case 0:
			{
				ModoAgenda = 0;

				if (EstadoInterface != 0) 
				{
					Enviar.PararEnviar();

					this.setEnabled(false);

					// Processa o timer até a interface voltar ao estado de repouso
					while (EstadoInterface != 0)
					{
							Timer1();
					}

					this.setEnabled(true);
				}
				break;
			}
			case 1:
			case 2:
			{
				ModoAgenda = novo_modo;
				Internet.DialUpRuim = false;
				break;
			}
		}
		AtualizaStatusAgenda();
	}

	private void AtualizaStatusAgenda()
	{
		String ToolTip = "";
		ImageIcon icon;
		
		if ((EstadoInterface == 1) || (EstadoInterface == 3) || (EstadoInterface == 2))
		{
			btnAgenda.setVisible(true);
			icon = new ImageIcon(getClass().getResource("imagens/AgendaEnviando.png"));
			btnAgenda.setIcon(icon);
			btnAgenda.setBorder(emptyBorder);
			BotaoAgenda = 4;
			btnAgenda.setToolTipText("Agenda Enviando Documentos.");
			return;
		}

		switch(ModoAgenda)
		{
			case 0:
			{
				icon = new ImageIcon(getClass().getResource("imagens/AgendaDesativada.png"));
				BotaoAgenda = 0;		
				ToolTip = "Agenda Desativada.";
				break;
			}
			case 1:
			{
				icon = new ImageIcon(getClass().getResource("imagens/AgendaImediata.png"));
				BotaoAgenda = 1;		
				ToolTip = "Agenda com Transmissão Imediata.";
				break;
			}
			case 2:
			{
				if (bHorarioTransmissao)
				{
					icon = new ImageIcon(getClass().getResource("imagens/AgendaHorario.png"));
					BotaoAgenda = 2;		
					ToolTip = "Agenda no Horário de transmissão.";
				}
				else
				{
					icon = new ImageIcon(getClass().getResource("imagens/AgendaEsperando.png"));
					BotaoAgenda = 3;
					ToolTip = "Agenda Esperando Horário de transmissão.";
				}
				break;
			}
			default:
			{
				icon = null;
				break;
			}
		}
		
		btnAgenda.setIcon(icon);
		btnAgenda.setBorder(emptyBorder);
		btnAgenda.setToolTipText(ToolTip);
	}

	protected void AbreArquivoListagem(String NomeArquivo) throws IOException
	{
		BufferedReader arq = null;
		String TodasLinhas = ""; 

		try 
		{
			arq = new BufferedReader(new FileReader(NomeArquivo));
		} 
		catch (IOException ex) 
		{
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog( null, "Erro (" + ex.getMessage() + ") na leitura de " +  NomeArquivo , "Abrindo listagem de arquivos...",
		    	          JOptionPane.ERROR_MESSAGE);
			return;
		}

		String linha;
		while ((linha = arq.readLine()) != null) 
		{
			if (linha.trim().length() > 0)
			{
				NomeArquivosAbertura.add(linha);
			}
		}

		arq.close();
		
		if (TodasLinhas.length() == 0)
		{
			return;
		}
		
		if (NomeArquivosAbertura.size() == 1)
		{
			NomeArquivosAbertura.set(0, NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1));
		}
		AbrirArquivo("");
	}

	private void BotaoCarregar_Click()
	{
		String arq;
	
		Object obj = comboBox_ArquivoEnviar.getSelectedItem();

		if (obj != null)
		{
			arq = obj.toString();
		}
		else
		{
			arq = comboBox_ArquivoEnviar.getEditor().getItem().toString();
		}

		// Item terminado em ", ..." abre a janela de escolha de arquivo
		if (arq.length() > ", ...".length()) 
		{			
			String msg = arq.substring(arq.length() - ", ...".length());
			if (msg.equals(", ..."))
			{
				BrowseEnviar_Click();
			}
			else
			{
				AbrirArquivo(arq);
			}
		}
		else
		{
			AbrirArquivo(arq);
		}
	}

	public void AtualizarArquivosAbertura(String NomeArquivo)
	{
		if (NomeArquivosAbertura == null)
		{
			NomeArquivosAbertura = new ArrayList<String>();
		}
		NomeArquivosAbertura.clear();
		NomeArquivosAbertura.add(NomeArquivo);

		FecharArquivo(true);
		AbrirArquivo("");
		
		setState(JFrame.ICONIFIED);
		setState(JFrame.NORMAL);
	}

}
