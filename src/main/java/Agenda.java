/*
 * Keeps the list of scheduled file transmissions in memory, saves it to an encrypted Agenda.dat
 * through native library calls, and appends readable entries to one history file per schedule.
 * Agendar runs Enviar.PrepararEnvio, reuses a removed slot or appends one, and copies the shared
 * Enviar.InfoUpload into it. EnviarAgendamento copies a record back into that same shared object
 * before sending, so event logging reads whatever InfoUpload currently holds. LerAgenda and
 * SalvarAgenda read and write a pipe-separated format of ten tagged lines per record, and
 * AgendaAlterada tracks whether memory differs from the saved file. Configured weekly time windows
 * decide whether transmission is allowed now.
 */
import com.sun.jna.ptr.IntByReference;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class Agenda {
	private static final String svn_id="Empresa Exemplo. $Id: Agenda.java 7136 2017-05-26 13:11:03Z admin $";
	/**
	 * A longer message line is split into chunks of this size, e.g. a 160-character line is
	 * written as 74, 74 and 12 characters.
	 */
	private static final int TAMANHO_MAXIMO_LINHA_HISTORICO=74;
	//Maximo de bytes que uma linha deve conter no arquivo de histórico.
	
	public static final int ICONE_AGENDA_AGENDADO=1;
	/**
	 * Icon codes returned by IconeUltimoEvento, which returns 0 for an unknown event code.
	 */
	public static final int ICONE_AGENDA_TRANSMITIDO=2;
	public static final int ICONE_AGENDA_ERRO=3;
	public static final int ICONE_AGENDA_ATUAL=4; //esta sendo transmitida agora.
	public static final int ICONE_AGENDA_ESPERANDO=5; 
	
	public static final int AGENDA_DESATIVADA=0;
	public static final int AGENDA_IMEDIATA=1;
	public static final int AGENDA_HORARIO=2;
	
	public static final int BOTAO_AGENDA_DESATIVADA=0;
	public static final int BOTAO_AGENDA_IMEDIATA=1;
	public static final int BOTAO_AGENDA_HORARIO=2;
	public static final int BOTAO_AGENDA_ESPERANDO=3;
	public static final int BOTAO_AGENDA_ENVIANDO=4;
	
	/**
	 * Event codes stored in DadoAgenda.ultimo_evento and passed to RegistrarEvento; EV_ADVERTENCIA
	 * only writes to the history and does not replace ultimo_evento.
	 */
	public static final int EV_AGENDAMENTO=0;
	public static final int EV_DISPARO_ENVIAR=1;
	public static final int EV_TRANSMISSAO_COMPLETA=2;
	public static final int EV_CANCELAMENTO_USUARIO=3;
	public static final int EV_ERRO_RECUPERAVEL=4;
	public static final int EV_ERRO_PERMANENTE=5;
	
	public static final int EV_ADVERTENCIA=6;
	
	/**
	 * Codes understood only by RegistrarEventoInternet; they reuse the numbers 0 to 5, so they
	 * mean something different from the EV_ codes above.
	 */
	public static final int EV_DIALUP_ERRO=0;
	public static final int EV_DIALUP_DESISTIU=1;
	public static final int EV_DIALUP_TENTATIVAS=2;
	public static final int EV_DIALUP_FALHOU_DISCAGEM=3;
	
	public static final int EV_INTERNET_DESISTIU=4;
	public static final int EV_INTERNET_REABILITAR=5;
	
	/**
	 * Set to 86400 by LeFaixasHorario and zero until that method runs.
	 */
	public static int MAXIMO_SEGUNDOS_POR_DIA;
	
	private final static String ARQUIVO_AGENDA="Agenda.dat";
	/**
	 * String.split takes a regular expression, so the pipe must be escaped for reading, while
	 * writing uses the plain character.
	 */
	private final static String SEPARADOR_AGENDA_LEITURA="\\|";
	private final static String SEPARADOR_AGENDA_GRAVACAO="|";
	/**
	 * Each active record is written as exactly this many lines, in the tag order used by
	 * SalvarAgenda; it also sizes the line array there.
	 */
	private static final int NUMERO_LINHAS_POR_REGISTRO=10;
	    
	private static final String AG_NOVO_REGISTRO="Novo Registro";
	private static final String AG_ARQUIVO="Arq";
	private static final String AG_ARQUIVO_HISTORICO="ArqH";
	private static final String AG_ARQUIVO_ENCRIPTADO="ArqE";
	private static final String AG_ARQUIVO_COMPROVANTE="ArqV";
	private static final String AG_INFO1="Info1"; //<ehTeste>|<email>|<chave aleatoria>|<tamanho do arquivo>|<data do arquivo>|<Remetente>
	private static final String AG_INFO2="Info2";
	private static final String AG_INFO3="Info3";
	private static final String AG_CONVENIO="Conv";
	private static final String AG_GENERICO="Gen"; //comun a todos!
	
	/**
	 * Appended to the timestamp in CriarNomeUnico so that names made within the same second
	 * differ; it starts at 0 and is not saved, so it restarts on each run.
	 */
	private static int NumeroUnico;
	/**
	 * True while the in-memory list may differ from Agenda.dat; events, new schedules and removals
	 * set it, a successful load or save clears it, and RemoverAgenda deletes the file only while
	 * it is true.
	 */
	private static boolean AgendaAlterada=false;
	/**
	 * Error text from the native library after a failed read or save of Agenda.dat.
	 */
	public static String MsgErro;
	
	/**
	 * One scheduled transmission; slots with Removido set are reused by Agendar and skipped by
	 * SalvarAgenda.
	 */
	static class DadoAgenda{
		private String VersaoAgendamento;
		boolean Removido; 			//false se estiver ativo
		String Arquivo;				//nome original com path completo
		private String ArquivoEncriptado;	//nome do arquivo encriptado no diretório de saída
		String ArquivoComprovante;
		int NumSefa;
		int NumTipoDoc;
		private String ChaveAleatoria;
		String Email;
		long TamanhoArquivo;
		long DataArquivo;
		String Remetente;
		String NomeTipoDoc;
		String UFSefa;
		String DescricaoDocumento;
		boolean eh_teste;
		private String recibo;
		private String protocolo;
		private String arquivoZIP;
		String VersaoDoc;
		String VersaoDLL;
		String arquivo_historico;	//arquivo de histórico deste agendamento
		int Porcentagem; //Porcentagem em andamento
		int ultimo_evento; /*último evento registrado:
		 	0 agendado
		 	1 transmitindo
		 	2 transmissão completa
		 	3 transmissão interrompida pelo usuário
		 	4 erro recuperável durante o envio
		 	5 erro permanente */
		
		public DadoAgenda(){}
	}
	/**
	 * The position in this list is the "qual" index used by every method here; this class only
	 * flags entries as removed and never takes them out, so indices stay stable.
	 */
	public static ArrayList<DadoAgenda> Agendamento = new ArrayList<DadoAgenda>();
	/**
	 * Set to the number of records read by LerAgenda and increased by each Agendar, including when
	 * a removed slot is reused; ApagarAgendamento does not decrease it.
	 */
	public static int NumAgendamentos;
	
	/**
	 * One allowed window: dia runs from 1 for Monday to 7 for Sunday, as EhHorarioTransmissao maps
	 * it, and the seconds count from midnight, with the start inclusive and the end exclusive.
	 */
	static class TipoFaixaHorario{
		int dia;
		int SegundoInicial;
		int SegundoFinal;
		
		public TipoFaixaHorario(){}
	}
	public static ArrayList<TipoFaixaHorario> FaixaHorario = new ArrayList<TipoFaixaHorario>();
	
	/**
	 * With "Numero de faixas" absent (-1), appends a default set; with a positive count, clears
	 * the list and reads sections Horarios0, Horarios1 and so on; zero or another negative count
	 * leaves the list as it was. A non-numeric value throws NumberFormatException.
	 */
	public static void LeFaixasHorario(){
		Principal.ted_lib.EventoLog(3,"LeFaixasHorario()");
		MAXIMO_SEGUNDOS_POR_DIA=60*60*24;
		
		int NumFaixasHorario=Integer.parseInt(ted_client.prop.getProperty("Config", "Numero de faixas", "-1"));
		int i;
		TipoFaixaHorario FaixaAtual;
		if (NumFaixasHorario==-1){
			//padrão 
			for (i=0;i<6;i++){
				FaixaAtual=new TipoFaixaHorario();
				FaixaAtual.dia=i+1;
				FaixaAtual.SegundoInicial=0;
				FaixaAtual.SegundoFinal=21600;//6 horas da manhã.
				FaixaHorario.add(FaixaAtual);
			}
			FaixaAtual=new TipoFaixaHorario();
			// The loop leaves i at 6, so this whole-day window is for day 7, Sunday.
			FaixaAtual.dia=i+1;
			FaixaAtual.SegundoInicial=0;
			FaixaAtual.SegundoFinal=MAXIMO_SEGUNDOS_POR_DIA-1;//o dia todo
			FaixaHorario.add(FaixaAtual);
		}else{
			//segue o limite do configuração.
			if (NumFaixasHorario>0){
				FaixaHorario.clear();
				for (i=0;i<NumFaixasHorario;i++){
					FaixaAtual=new TipoFaixaHorario();
					FaixaAtual.dia=Integer.parseInt(ted_client.prop.getProperty("Horarios"+i,"Dia","0"));
					FaixaAtual.SegundoInicial=Integer.parseInt(ted_client.prop.getProperty("Horarios"+i,"Inicio","0"));
					// A missing Fim defaults to one hour after the start, e.g. Inicio 28800 gives
					// Fim 32400.
					FaixaAtual.SegundoFinal=Integer.parseInt(ted_client.prop.getProperty("Horarios"+i,"Fim",Integer.toString(FaixaAtual.SegundoInicial+3600)));//um hora depois
					FaixaHorario.add(FaixaAtual);
				}
			}
		}
		Principal.ted_lib.EventoLog(3,"  retorno LeFaixasHorario");
	}
	
	/**
	 * Removes by position; an index out of range throws IndexOutOfBoundsException.
	 */
	public static void RemoveFaixaHorario(int qual){
		FaixaHorario.remove(qual);
	}
	
	/**
	 * Converts the current local time to a day number and seconds since midnight, then returns
	 * true on the first window that contains it. Example: Sunday 03:00:00 gives DAY_OF_WEEK 1, so
	 * dia 7 and segundos 10800, which the default Sunday window accepts.
	 */
	public static boolean EhHorarioTransmissao(){
		Calendar agora=Calendar.getInstance();
		int dia=agora.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday as 1; this moves Sunday to 7 and shifts the other days down so
		// Monday is 1.
		dia=(dia==1?7:dia-1);
		int hora=agora.get(Calendar.HOUR_OF_DAY);
		int min=agora.get(Calendar.MINUTE);
		int seg=agora.get(Calendar.SECOND);
		int segundos=seg+(min*60)+(hora*3600);
		int i;
		TipoFaixaHorario FaixaAtual;
		for (i=0;i<FaixaHorario.size();i++){
			FaixaAtual=FaixaHorario.get(i);
			if (FaixaAtual.dia==dia){
				if (segundos>=FaixaAtual.SegundoInicial){
					// The end is exclusive, so the default day-7 window ending at 86399 does not
					// include the last second, 23:59:59.
					if (segundos<FaixaAtual.SegundoFinal)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a timestamp plus underscore plus counter, so the third call in a run ends in "_2";
	 * the counter is static and unsynchronised.
	 */
	public static String CriarNomeUnico(){
		Date agora=new Date();
		SimpleDateFormat formatter=new SimpleDateFormat( "yyyyMMddHHmmss_" );
		String strNomeUnico=formatter.format(agora) + Integer.toString(NumeroUnico);
		NumeroUnico++;
		return strNomeUnico;
	}
	
	@SuppressWarnings("deprecation")
	private static void GravaData(PrintWriter arq){
		Date agora=new Date();
		SimpleDateFormat formatter=new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
		arq.println(formatter.format(agora));
	}
	
	/**
	 * A user cancellation shows as "Agendado" because the record stays pending, and a warning
	 * shows as "Enviado"; an unknown code returns null.
	 */
	static String StringUltimoEvento(int qual){
		String str = null;
		int ev=Agendamento.get(qual).ultimo_evento;
		switch (ev){
			case EV_AGENDAMENTO: case EV_CANCELAMENTO_USUARIO:
				str="Agendado"; 
				break;
			case EV_DISPARO_ENVIAR:
				str="Transmitindo...";
				break;
			case EV_TRANSMISSAO_COMPLETA: case EV_ADVERTENCIA:
				str="Enviado";
				break;
			case EV_ERRO_RECUPERAVEL:
				str="Esperando...";
				break;
			case EV_ERRO_PERMANENTE:
				str="Erro grave!";
				break;
			default:
				break;
		}
		return str;
	}
	
	/**
	 * Uses the same grouping of events as StringUltimoEvento, mapped to icon codes.
	 */
	static int IconeUltimoEvento(int qual){
		int i=0;
		int ev=Agendamento.get(qual).ultimo_evento;
		switch (ev){
			case EV_AGENDAMENTO: case EV_CANCELAMENTO_USUARIO:
				i=ICONE_AGENDA_AGENDADO; 
				break;
			case EV_DISPARO_ENVIAR:
				i=ICONE_AGENDA_ATUAL;
				break;
			case EV_TRANSMISSAO_COMPLETA: case EV_ADVERTENCIA:
				i=ICONE_AGENDA_TRANSMITIDO;
				break;
			case EV_ERRO_RECUPERAVEL:
				i=ICONE_AGENDA_ESPERANDO;
				break;
			case EV_ERRO_PERMANENTE:
				i=ICONE_AGENDA_ERRO;
				break;
			default:
				break;
		}
		return i;
	}
	
	/**
	 * Appends one entry to the record's history file, reading its details from the shared
	 * Enviar.InfoUpload, so the caller must have filled that object for this record first.
	 * EV_DISPARO_ENVIAR only changes state in memory and writes nothing.
	 */
	static void RegistrarEvento(int qual, int evento){
		Principal.ted_lib.EventoLog(3,"RegistrarEvento("+qual+", "+evento+")");
		String pedaco;
		boolean mostra_estatisticas=false, mostra_msg_erro=false;
		AgendaAlterada=true;
		if (evento==EV_DISPARO_ENVIAR){ //não precisa de arquivo!
			//ativar o novo evento
			Agendamento.get(qual).ultimo_evento=EV_DISPARO_ENVIAR;
			return;
		}
		// ultimo_evento changes before the file is opened, so the new state holds even if the
		// history cannot be written.
		if (evento!=EV_ADVERTENCIA) Agendamento.get(qual).ultimo_evento=evento;
		PrintWriter arq;
		try {
			// FileWriter opened in append mode, so each event adds to the existing history.
			arq = new PrintWriter(new BufferedWriter(new FileWriter(Agendamento.get(qual).arquivo_historico,true))); //abre no final do arquivo
		} catch (IOException e) {
			e.printStackTrace();
			return; //pode continuar trabalhando!
		}
		switch (evento){
			case EV_AGENDAMENTO:
				GravaData(arq);
				arq.println(" Arquivo agendado com sucesso.");
				arq.println(" Informações sobre o documento "+Enviar.InfoUpload.DescricaoDocumento+" agendado:");
				arq.println(" Arquivo Agendado: "+Enviar.InfoUpload.ArquivoEncriptado);
				arq.println(" Arquivo Original: "+Enviar.InfoUpload.ArquivoParaEncriptar);
                
                // The version line is written only for documents processed as PROC_ESPECIAL or
                // PROC_PADRAO.
                if ((parametros.Documento.get(Enviar.InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) || (parametros.Documento.get(Enviar.InfoUpload.NumTipoDoc).Processamento == parametros.PROC_PADRAO)){
					arq.println(" Versão do documento: "+ Enviar.InfoUpload.VersaoDocumento+"  Versão GerarMidiaTED: "+Enviar.InfoUpload.VersaoGerarMidia);
                }
				SimpleDateFormat formatter=new SimpleDateFormat( "dd/MM/yyyy  HH:mm:ss" );
				NumberFormat frm=new DecimalFormat("###,###,###,##0"); //formatador formal para números;
				arq.println(" Tamanho: "+frm.format(Enviar.InfoUpload.TamanhoArquivo)+" bytes  Data: "+formatter.format(Enviar.InfoUpload.DataArquivo));
				arq.println(" Destino: "+parametros.SEFA.get(Enviar.InfoUpload.NumSefa).UF);
				// For these two document names, the e-mail line is written only when the matching
				// InfoDocSefa entry has TemComprovante; for any other name it is written
				// unconditionally.
				if ((Enviar.InfoUpload.NomeDoc.equals("CONV5795-32b")) || (Enviar.InfoUpload.NomeDoc.equals("CONV579532v2"))){
					//nao precisamos pedir email, já pedimos no aplicativo
					if (parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).TemComprovante==true)
						arq.println(" E-mail do Remetente: "+Enviar.InfoUpload.Email);
				}else arq.println(" E-mail do Remetente: "+Enviar.InfoUpload.Email);
				
				if (Enviar.InfoUpload.Remetente.equals("")==false) arq.println(" Remetente: "+Enviar.InfoUpload.Remetente);
				if (Enviar.InfoUpload.EhTeste==true) arq.println(" OBS: O arquivo será enviado como TESTE.");
				break;
			case EV_TRANSMISSAO_COMPLETA:
				GravaData(arq);
				arq.println(" O Arquivo foi transmitido.");
				// DataEntrega needs at least 8 characters and HoraEntrega at least 6, or substring
				// throws; e.g. HoraEntrega "123456" is written as "12:34:56".
				arq.println(" Protocolo TED: "+Enviar.InfoUpload.NumeroProtocoloCompleto+" Data: "+Enviar.InfoUpload.DataEntrega.substring(0,2)+"/"+Enviar.InfoUpload.DataEntrega.substring(2,4)+"/"+Enviar.InfoUpload.DataEntrega.substring(4,8)+" Hora: "+Enviar.InfoUpload.HoraEntrega.substring(0,2)+":"+Enviar.InfoUpload.HoraEntrega.substring(2,4)+":"+Enviar.InfoUpload.HoraEntrega.substring(4,6));
				mostra_estatisticas=true;
				break;
			case EV_CANCELAMENTO_USUARIO:
				GravaData(arq);				
				arq.println(" Transmissão interrompida.");
				mostra_estatisticas=true;
				break;
			case EV_ERRO_RECUPERAVEL:
				GravaData(arq);
				mostra_msg_erro=true;
				mostra_estatisticas=true;
				arq.println(" Erro recuperável.");
				break;
			case EV_ERRO_PERMANENTE:
				GravaData(arq);
				mostra_msg_erro=true;
				mostra_estatisticas=false;
				arq.println(" Erro não recuperável!"); //se der erro permanente não transmitiu nada!
				break;
			case EV_ADVERTENCIA:
				GravaData(arq);
				arq.println(" "+Enviar.InfoUpload.Etapa);
				mostra_msg_erro=true;
				break;
		}
		// Splits MsgErro on newlines, then each line into 74-character chunks; the do-while writes
		// an empty line as a single blank indented line.
		if (mostra_msg_erro){
			String campo[],resto;
			campo=Enviar.InfoUpload.MsgErro.split("\n");
			for (int i=0;i<campo.length;i++){
				resto=campo[i];
				do {
					if (resto.length()>TAMANHO_MAXIMO_LINHA_HISTORICO) pedaco=resto.substring(0, TAMANHO_MAXIMO_LINHA_HISTORICO);
					else pedaco=resto;
					arq.println(" "+pedaco);
					resto=resto.substring(pedaco.length());
				}while(resto.length()>0);
				
			}
		}
		// The record's stored percentage is taken from the upload so far.
		if (mostra_estatisticas){
			//mostra estatisticas e capta a porcentagem
			if (Enviar.InfoUpload.Transmitido==0)
				arq.println(" Nenhum byte transferido.");
			else
				arq.println(" Foram transferidos "+Enviar.StringTamanho(Enviar.InfoUpload.Transmitido)+" em "+Enviar.StringTempo(Enviar.InfoUpload.tempo)+" a uma taxa de "+Enviar.StringVelocidade(Enviar.InfoUpload.Velocidade)+".");
			// This is the only place in RegistrarEvento that changes Porcentagem; a permanent
			// error leaves it unchanged.
			Agendamento.get(qual).Porcentagem=Enviar.InfoUpload.Porcentagem;
		}
		arq.close();
	}
	
	/**
	 * Logs connection events for a record. EV_DIALUP_ERRO, EV_DIALUP_DESISTIU and
	 * EV_INTERNET_DESISTIU mark the record as a permanent error; EV_INTERNET_REABILITAR puts it
	 * back to scheduled at 0%; the other two leave the state alone. Unlike RegistrarEvento, a
	 * failure to open the history propagates as IOException.
	 */
	static void RegistrarEventoInternet(int qual, int evento) throws IOException{
		String pedaco,resto;
		boolean mostra_msg_erro=false;
		Principal.ted_lib.EventoLog(3,"RegistrarEventoInternet("+qual+", "+evento+")");
		AgendaAlterada=true;
		PrintWriter arq;
		arq = new PrintWriter(new BufferedWriter(new FileWriter(Agendamento.get(qual).arquivo_historico,true))); //abre no final do arquivo
		GravaData(arq);
		switch (evento){
		case EV_DIALUP_ERRO:
			arq.println(" Erro na conexão Dial-Up: ");
			Agendamento.get(qual).ultimo_evento=EV_ERRO_PERMANENTE;
			mostra_msg_erro=true;
			break;
		case EV_DIALUP_DESISTIU:
			arq.println(" Desistiu de discar para a conexão Dial-Up depois de "+Internet.MaxDiscagens+" tentativas.");
			Agendamento.get(qual).ultimo_evento=EV_ERRO_PERMANENTE;
			mostra_msg_erro=true;
			break;
		case EV_DIALUP_TENTATIVAS:
			arq.println(" Entrou na internet depois de "+Internet.Discagens+" tentativas de discagens.");
			mostra_msg_erro=false;
			break;
		case EV_DIALUP_FALHOU_DISCAGEM:
			arq.println(" Discagem "+Internet.Discagens+": ");
			mostra_msg_erro=true;
			break;
		case EV_INTERNET_DESISTIU:
			arq.println(" Desistiu de transmitir o arquivo depois de "+Internet.MaxTentativas+" tentativas.");
			Agendamento.get(qual).ultimo_evento=EV_ERRO_PERMANENTE;
			mostra_msg_erro=true;
			break;
		case EV_INTERNET_REABILITAR:
			arq.println(" Transmissão Reabilitada.");
			Agendamento.get(qual).ultimo_evento=EV_AGENDAMENTO;
			Agendamento.get(qual).Porcentagem=0;
			mostra_msg_erro=false;
			break;
		}
		if (mostra_msg_erro){
			// The trimmed status text is chunked like the error text in RegistrarEvento, but an
			// empty status writes no line at all.
			resto=Internet.StatusDialUp.trim();
			while(resto.length()>0){
				if (resto.length()>TAMANHO_MAXIMO_LINHA_HISTORICO) pedaco=resto.substring(0, TAMANHO_MAXIMO_LINHA_HISTORICO);
				else pedaco=resto;
				arq.println(" "+pedaco);
				resto=resto.substring(pedaco.length());
			}
		}
		arq.close();
	}
	
	/**
	 * Derives the history path by dropping the last four characters of the encrypted file's name
	 * and adding ".hst", e.g. "x_1.enc" becomes "x_1.hst" in the history directory.
	 * ArquivoEncriptado must already be set, and the initial scheduling entry is written here.
	 */
	private static void CriarHistorico(int qual){
		String Nome;
		Nome=new File(Agendamento.get(qual).ArquivoEncriptado).getName();
		Nome=Nome.substring(0, Nome.length()-4);
		Nome=Nome+".hst";
		Agendamento.get(qual).arquivo_historico=ted_client.NomeDiretorioHistorico+File.separator+Nome;
		RegistrarEvento(qual, EV_AGENDAMENTO);
	}
	
	/**
	 * Returns the slot index used, or -1 when preparation fails. PrepararEnvio fills
	 * Enviar.InfoUpload, which is then copied field by field into the slot.
	 */
	static int Agendar(String arq, String usuario, String senha, boolean teste, boolean EhSSL, String Destino, String params){
		Principal.ted_lib.EventoLog(3,"Agendar()");
		int proximo;
		try {
			if (Enviar.PrepararEnvio(true, arq, Destino, teste, usuario, senha, params)==false){
				// An empty MsgErro means no error dialog is shown, though -1 is still returned.
				if (Enviar.InfoUpload.MsgErro.equals("")==false){
					diversos.playSound("Erro");
					JOptionPane.showMessageDialog(null, Enviar.InfoUpload.MsgErro, Enviar.InfoUpload.Etapa, JOptionPane.ERROR_MESSAGE);
				}
                return -1;
			}
        } catch (HeadlessException e) {
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null, "Erro "+e.getMessage(), Enviar.InfoUpload.Etapa, JOptionPane.ERROR_MESSAGE);
            return -1;
        }
		
		// Takes the first removed slot, so after LerAgenda adds its empty placeholder the first
		// new schedule reuses index 0.
		for (proximo=0;proximo<Agendamento.size();proximo++){
			if (Agendamento.get(proximo).Removido==true) break;
		}
		if (proximo>=Agendamento.size()){
			DadoAgenda da=new DadoAgenda();
			Agendamento.add(da);
		}
		DadoAgenda AgAtual=Agendamento.get(proximo);
		AgAtual.Removido=false;					//o agendamento esta ativo
		// Saved with the record and checked by Enviar.TestarVersaoAgendamento in LerAgenda and
		// EnviarAgendamento.
		AgAtual.VersaoAgendamento="5.5.2";
		AgAtual.Arquivo=arq;
		AgAtual.ArquivoEncriptado=Enviar.InfoUpload.ArquivoEncriptado;
		AgAtual.ArquivoComprovante="";
		AgAtual.eh_teste=teste;
		AgAtual.Email=Enviar.InfoUpload.Email;
		AgAtual.ChaveAleatoria=Enviar.InfoUpload.ChaveAleatoria;
		AgAtual.NumSefa=Enviar.InfoUpload.NumSefa;
		AgAtual.NumTipoDoc=Enviar.InfoUpload.NumTipoDoc;
		AgAtual.DataArquivo=Enviar.InfoUpload.DataArquivo;
		AgAtual.TamanhoArquivo=Enviar.InfoUpload.TamanhoArquivo;
		AgAtual.Remetente=Enviar.InfoUpload.Remetente;
		
		AgAtual.DescricaoDocumento=Enviar.InfoUpload.DescricaoDocumento;
		AgAtual.UFSefa=parametros.SEFA.get(Enviar.InfoUpload.NumSefa).UF;
		AgAtual.NomeTipoDoc=parametros.Documento.get(Enviar.InfoUpload.NumTipoDoc).tipo;
        
		// These three are written on the Conv line but reset to empty by LerAgenda rather than
		// read back.
		AgAtual.recibo="";
		AgAtual.protocolo="";
		AgAtual.arquivoZIP="";

		AgAtual.VersaoDLL="";
		AgAtual.VersaoDoc="";
        // Comprovante and version fields are taken from the upload only for PROC_ESPECIAL or
        // PROC_PADRAO documents; otherwise they stay empty.
        if ((parametros.Documento.get(Enviar.InfoUpload.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) || (parametros.Documento.get(Enviar.InfoUpload.NumTipoDoc).Processamento == parametros.PROC_PADRAO)){
			AgAtual.ArquivoComprovante=Enviar.InfoUpload.ArquivoComprovante;
			AgAtual.VersaoDoc=Enviar.InfoUpload.VersaoDocumento;
			AgAtual.VersaoDLL=Enviar.InfoUpload.VersaoGerarMidia;
        }
		
		AgAtual.ultimo_evento=EV_AGENDAMENTO;
		AgAtual.Porcentagem=0;
		
		Agendamento.set(proximo, AgAtual);
		CriarHistorico(proximo);
		NumAgendamentos++;
		return proximo;
	}
	
	/**
	 * Runs its checks in order, and each failing check records EV_ERRO_PERMANENTE and returns
	 * false. It then loads the record into Enviar.InfoUpload, marks it as transmitting and calls
	 * Enviar.EnviarArq; a failure is logged as permanent or recoverable according to
	 * GravidadeErro.
	 */
	static boolean EnviarAgendamento(int qual){
		Principal.ted_lib.EventoLog(3,"EnviarAgendamento("+qual+")");
		if (Enviar.TestarVersaoMinima(Enviar.InfoUpload)==false){
			RegistrarEvento(qual, EV_ERRO_PERMANENTE);
			return false;
		}
		DadoAgenda AgAtual=Agendamento.get(qual);
		if (Enviar.TestarVersaoAgendamento(AgAtual.VersaoAgendamento)==false){
			Enviar.InfoUpload.MsgErro="Este agendamento foi criado com uma versão mais antiga do TED.\nAgende o arquivo novamente.";
			RegistrarEvento(qual, EV_ERRO_PERMANENTE);
			return false;
		}
		// Re-resolves the stored document and destination indices by name, since the parameter
		// lists may have changed since scheduling; -1 means no match.
		SincronizaAgendaParametros();
		if ((AgAtual.NumSefa==-1)||(AgAtual.NumTipoDoc==-1)){
			//o documento ou o órgão do agendamento não existe mais nos parâmetros
			Enviar.InfoUpload.MsgErro="Informações do agendamento e do Arquivo de Parametros estão inconsistentes.\nAgende este arquivo novamente.";
			RegistrarEvento(qual, EV_ERRO_PERMANENTE);
			return false;
		}
		Enviar.InfoUpload.IndiceDocSefa=parametros.BuscaInfoDocSefa(parametros.SEFA.get(AgAtual.NumSefa).UF, parametros.Documento.get(AgAtual.NumTipoDoc).tipo);
		if (Enviar.InfoUpload.IndiceDocSefa==-1){
			Enviar.InfoUpload.MsgErro="Este documento não pode mais ser enviado para o órgão requisitado!";
			RegistrarEvento(qual, EV_ERRO_PERMANENTE);
			return false;
		}
		// Fields not copied here, such as the document versions, keep whatever InfoUpload already
		// held.
		Enviar.InfoUpload.Arquivo=AgAtual.Arquivo;
		Enviar.InfoUpload.ArquivoEncriptado=AgAtual.ArquivoEncriptado;
		Enviar.InfoUpload.EhAgenda=true;
		Enviar.InfoUpload.ArquivoComprovante=AgAtual.ArquivoComprovante;
		Enviar.InfoUpload.NumSefa=AgAtual.NumSefa;
		Enviar.InfoUpload.NumTipoDoc=AgAtual.NumTipoDoc;
		Enviar.InfoUpload.Email=AgAtual.Email;
		Enviar.InfoUpload.ChaveAleatoria=AgAtual.ChaveAleatoria;
		Enviar.InfoUpload.TamanhoArquivo=AgAtual.TamanhoArquivo;
		Enviar.InfoUpload.DataArquivo=AgAtual.DataArquivo;
		Enviar.InfoUpload.Remetente=AgAtual.Remetente;
		Enviar.InfoUpload.DescricaoDocumento=AgAtual.DescricaoDocumento;
		// Marks the record as transmitting in memory before the upload so its status reads
		// "Transmitindo..." during the send.
		RegistrarEvento(qual, EV_DISPARO_ENVIAR);
		if (Enviar.EnviarArq()==false){
			// ERRO_PERMANENTE marks the failure as permanent. Any other value leaves the record
			// waiting for a retry.
			if (Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_PERMANENTE) RegistrarEvento(qual, EV_ERRO_PERMANENTE);
			else RegistrarEvento(qual, EV_ERRO_RECUPERAVEL);
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes the history, encrypted, comprovante and ".ass" files, ignoring files that are
	 * missing, then flags the record as removed. An index past the end returns false, a negative
	 * one throws, and a null path throws NullPointerException from the File constructor before the
	 * flag is set.
	 */
	public static boolean ApagarAgendamento(int qual) throws NullPointerException{
		Principal.ted_lib.EventoLog(3,"ApagarAgendamento");
		if (qual>Agendamento.size()-1) return false;
		new File(Agendamento.get(qual).arquivo_historico).delete();
		new File(Agendamento.get(qual).ArquivoEncriptado).delete();
		new File(Agendamento.get(qual).ArquivoComprovante).delete();
		new File(Agendamento.get(qual).ArquivoEncriptado+".ass").delete();
		//marcar agendamento como removido.
		Agendamento.get(qual).Removido=true;
		AgendaAlterada=true;
		return true;
	}
	
	/**
	 * Loads Agenda.dat into the list, appending to what is there. Each native call returns one
	 * line in Buffer with its byte count in Lido. A "Novo Registro" line starts a record and
	 * tagged lines fill the current one. Returns false only when the library reports an error
	 * message; a missing file counts as an empty agenda. On each normal return at least one entry
	 * exists, because an empty result adds a removed placeholder.
	 */
	public static boolean LerAgenda(){
		String msg;
		byte[] Buffer=new byte[Global.TamBuffer];
		IntByReference Lido=new IntByReference();
		byte[] MsgErroExterno=new byte[Global.TamMsgErro];
		String campo[];
		DadoAgenda Atual=null;
		DadoAgenda NovaAgenda=null;
		Principal.ted_lib.EventoLog(3,"LerAgenda()");
		// Stays true if the read fails with an error message, so a later RemoverAgenda would
		// delete the file; a successful load or a missing file resets it to false.
		AgendaAlterada=true;
		int quantos=0;
		String path_arquivo=Global.DiretorioCorrente+File.separator+ Agenda.ARQUIVO_AGENDA;
		int retorno=Principal.ted_lib.AbrirArquivoCripto(path_arquivo, MsgErroExterno, Global.TamMsgErro);
		// A non-zero result means the file could not be opened, which is treated as no saved
		// agenda.
		if (retorno!=0){
			AgendaAlterada=false;
			if (quantos==0){
				Principal.ted_lib.EventoLog(3,"Vai alocar pelo menos um agendamento (vazio).");
				NovaAgenda=new DadoAgenda();//alocando apenas memória
				NovaAgenda.Removido=true;
				Agendamento.add(NovaAgenda);
			}
			NumAgendamentos=quantos;
			Principal.ted_lib.EventoLog(3,"  retorno1 LerAgenda: "+NumAgendamentos);
			return true; //não encontrou a agenda (criar uma)
		}
		Principal.ted_lib.EventoLog(3,"o arquivo da agenda foi aberto com sucesso.");
		int tam=Buffer.length;
		// A line that does not parse (an exception) still closes the file on its way out.
		try{
		while(true){
			retorno=Principal.ted_lib.LerArquivoAgenda(Buffer,tam, MsgErroExterno, Global.TamMsgErro,Lido);
			// Non-zero with a message is an error; non-zero with no message and zero bytes is end
			// of file; non-zero with no message but bytes read falls through and processes the
			// line.
			if(retorno!=0){
				msg=diversos.ByteToString(MsgErroExterno);
				if(msg.length()>0){
					MsgErro=msg; 
					Principal.ted_lib.FecharArquivoCripto();
					if (quantos==0){
						Principal.ted_lib.EventoLog(3,"Vai alocar pelo menos um agendamento (vazio).");
						NovaAgenda=new DadoAgenda();//alocando apenas memória
						NovaAgenda.Removido=true;
						Agendamento.add(NovaAgenda);
					}
					NumAgendamentos=quantos;
					Principal.ted_lib.EventoLog(3,"  retorno2 LerAgenda: "+NumAgendamentos);
					return false;
				}else if(Lido.getValue()==0){
					break;
				}
			}
			// Empty lines are skipped.
			if(Lido.getValue()<=0){
				continue;
			}
			msg=diversos.NBytesToString(Buffer, Lido.getValue());
			campo=msg.split(SEPARADOR_AGENDA_LEITURA);
			// A header without a version is treated as "0.0.0"; a version the check rejects stops
			// reading, and records already loaded are kept.
			if (campo[0].equals(AG_NOVO_REGISTRO)){
				NovaAgenda=new DadoAgenda();
				if (campo.length<2)
					NovaAgenda.VersaoAgendamento="0.0.0";
				else NovaAgenda.VersaoAgendamento=campo[1];
				if (Enviar.TestarVersaoAgendamento(NovaAgenda.VersaoAgendamento)==false){
					// a agenda é de uma versão anterior do TED? pare!!!
					break;
				}
				quantos++;
				Agendamento.add(NovaAgenda);
				Atual=Agendamento.get(Agendamento.size()-1);
			}else{
				// Data lines before any header go into an implicit record, which is active because
				// Removido defaults to false.
				if (quantos==0){
					NovaAgenda=new DadoAgenda();
					Agendamento.add(NovaAgenda);
					Atual=Agendamento.get(Agendamento.size()-1);
					quantos=1;
				}
				if (campo[0].equals(AG_ARQUIVO)){
					Atual.Arquivo=campo[1];
					
				}else if (campo[0].equals(AG_ARQUIVO_HISTORICO)){
					Atual.arquivo_historico=campo[1];
				}else if (campo[0].equals(AG_ARQUIVO_ENCRIPTADO)){
					Atual.ArquivoEncriptado=campo[1];
				}else if (campo[0].equals(AG_ARQUIVO_COMPROVANTE)){
					// split drops trailing empty fields, so a saved "ArqV|" comes back as one
					// field and is read as an empty name.
					if (campo.length>1)Atual.ArquivoComprovante=campo[1];
					else Atual.ArquivoComprovante="";						
				}else if (campo[0].equals(AG_INFO1)){
					// Only the exact texts "True" and "False" are accepted; anything else is
					// treated as false.
					if ((campo[1].equals("False"))||(campo[1].equals("True")))
						Atual.eh_teste=Boolean.parseBoolean(campo[1]);
					else Atual.eh_teste=false;
					Atual.Email=campo[2];
					Atual.ChaveAleatoria=campo[3];
					// The size is a long, as it is saved: a file over 2 GB reads back.
					Atual.TamanhoArquivo=Long.parseLong(campo[4]);
					Atual.DataArquivo=Long.parseLong(campo[5]);
					// Remetente is optional because split drops a trailing empty field, e.g.
					// "Info1|False|e|k|10|20|" gives six fields.
					if (campo.length>6)
						Atual.Remetente=campo[6];
					else Atual.Remetente="";
				} else if (campo[0].equals(AG_INFO2)){
					Atual.NumSefa=Integer.parseInt(campo[1]);
					Atual.NumTipoDoc=Integer.parseInt(campo[2]);
					Atual.UFSefa=campo[3];
					Atual.NomeTipoDoc=campo[4];
					// A missing description falls back to the document type name.
					if (campo.length<6) Atual.DescricaoDocumento=Atual.NomeTipoDoc;
					else Atual.DescricaoDocumento=campo[5];
				}else if (campo[0].equals(AG_INFO3)){
					Atual.Porcentagem=Integer.parseInt(campo[1]);
					Atual.ultimo_evento=Integer.parseInt(campo[2]);
				}else if (campo[0].equals(AG_CONVENIO)){
					// Values on the Conv line are ignored.
					Atual.protocolo = ""; //estes campos não são lidos do arquivo
					Atual.recibo = "";
					Atual.arquivoZIP = "";
				}else if (campo[0].equals(AG_GENERICO)){
					if (campo.length>1) Atual.VersaoDoc=campo[1];
					if (campo.length>2) Atual.VersaoDLL=campo[2];
				}
				Agendamento.set(Agendamento.size()-1,Atual);
			}
		}
		}finally{
		Principal.ted_lib.FecharArquivoCripto();
		}
		AgendaAlterada=false;
		// No record was read, so a removed placeholder keeps the list non-empty for index 0.
		if (quantos==0){
			Principal.ted_lib.EventoLog(3,"Vai alocar pelo menos um agendamento (vazio).");
			NovaAgenda=new DadoAgenda();//alocando apenas memória
			NovaAgenda.Removido=true;
			Agendamento.add(NovaAgenda);
		}
		NumAgendamentos=quantos;
		Principal.ted_lib.EventoLog(3,"  retorno3 LerAgenda: "+NumAgendamentos);
		return true;
	}
	
	/**
	 * Overwrites Agenda.dat with the active records in the order given by ordem, which holds
	 * indices into Agendamento; removed records are skipped and a repeated index is written twice.
	 * On a write error the file is closed, MsgErro is set and false is returned, leaving whatever
	 * lines were already written.
	 */
	static boolean SalvarAgenda(int[] ordem){
		int i;
		byte[] MsgErroExterno=new byte[Global.TamMsgErro];
		DadoAgenda AgAtual;
		int j;
		String str_teste;
		String linha[]=new String[NUMERO_LINHAS_POR_REGISTRO];
		Principal.ted_lib.EventoLog(3,"SalvarAgenda()");
		String path_arquivo=Global.DiretorioCorrente+File.separator+ Agenda.ARQUIVO_AGENDA;
		if (Principal.ted_lib.CriarArquivoEncripto(path_arquivo, MsgErroExterno, Global.TamMsgErro)!=0){
			MsgErro=diversos.ByteToString(MsgErroExterno);
			return false;
		}
		for (i=0;i<ordem.length;i++){
			AgAtual=Agendamento.get(ordem[i]);
			if (AgAtual.Removido==false){
				int numLinha=0;
				// The line array is reused for each record; all ten slots are assigned every time,
				// so no stale line carries over.
				linha[numLinha]=AG_NOVO_REGISTRO+SEPARADOR_AGENDA_GRAVACAO+AgAtual.VersaoAgendamento;
				//delimitador de registros
				numLinha++;
                
				linha[numLinha]=AG_ARQUIVO+SEPARADOR_AGENDA_GRAVACAO+AgAtual.Arquivo; //nome original com path complecto
				numLinha++;
				linha[numLinha]=AG_ARQUIVO_HISTORICO+SEPARADOR_AGENDA_GRAVACAO+AgAtual.arquivo_historico;
				numLinha++;
				linha[numLinha]=AG_ARQUIVO_ENCRIPTADO+SEPARADOR_AGENDA_GRAVACAO+AgAtual.ArquivoEncriptado;
				numLinha++;
				linha[numLinha]=AG_ARQUIVO_COMPROVANTE+SEPARADOR_AGENDA_GRAVACAO+AgAtual.ArquivoComprovante;
				numLinha++;
				if (AgAtual.eh_teste==true) str_teste="True";
				else str_teste="False";
				// The field order must match the Info1 parsing in LerAgenda: test flag, e-mail,
				// key, size, date, sender.
				linha[numLinha]=AG_INFO1+SEPARADOR_AGENDA_GRAVACAO+str_teste+SEPARADOR_AGENDA_GRAVACAO+AgAtual.Email+
						SEPARADOR_AGENDA_GRAVACAO+AgAtual.ChaveAleatoria+SEPARADOR_AGENDA_GRAVACAO+
						AgAtual.TamanhoArquivo+SEPARADOR_AGENDA_GRAVACAO+AgAtual.DataArquivo+SEPARADOR_AGENDA_GRAVACAO+
						AgAtual.Remetente;
				numLinha++;
				// The order must match the Info2 parsing: destination index, document index, UF,
				// type, description.
				linha[numLinha]=AG_INFO2+SEPARADOR_AGENDA_GRAVACAO+AgAtual.NumSefa+SEPARADOR_AGENDA_GRAVACAO+AgAtual.NumTipoDoc+SEPARADOR_AGENDA_GRAVACAO+
				AgAtual.UFSefa+SEPARADOR_AGENDA_GRAVACAO+AgAtual.NomeTipoDoc+SEPARADOR_AGENDA_GRAVACAO+AgAtual.DescricaoDocumento;
				numLinha++;
				linha[numLinha]=AG_INFO3+SEPARADOR_AGENDA_GRAVACAO+AgAtual.Porcentagem+SEPARADOR_AGENDA_GRAVACAO+
				AgAtual.ultimo_evento;
				numLinha++;
				linha[numLinha]=AG_CONVENIO + 
					SEPARADOR_AGENDA_GRAVACAO + AgAtual.protocolo + 
					SEPARADOR_AGENDA_GRAVACAO + AgAtual.recibo + 
					SEPARADOR_AGENDA_GRAVACAO + AgAtual.arquivoZIP;
				numLinha++;
				// This is slot 9, the tenth line, so the loop below writes the whole array.
				linha[numLinha]=AG_GENERICO+SEPARADOR_AGENDA_GRAVACAO+AgAtual.VersaoDoc+SEPARADOR_AGENDA_GRAVACAO+AgAtual.VersaoDLL;
				for (j=0;j<NUMERO_LINHAS_POR_REGISTRO;j++){
					if (Principal.ted_lib.GravarArquivoAgenda(linha[j],MsgErroExterno, Global.TamMsgErro)!=0){
						MsgErro=diversos.ByteToString(MsgErroExterno);
						Principal.ted_lib.FecharArquivoEncripto();
						return false;
					}
				}
			}
		}
		Principal.ted_lib.FecharArquivoEncripto();
		AgendaAlterada=false;
		return true;
	}
	
	/**
	 * Deletes Agenda.dat only when memory has changed since the last load or save; after a
	 * successful save this does nothing.
	 */
	static void RemoverAgenda(){
		Principal.ted_lib.EventoLog(3,"RemoverAgenda()");
		if (AgendaAlterada==false) return;
		(new File(Global.DiretorioCorrente+File.separator+ Agenda.ARQUIVO_AGENDA)).delete();
		AgendaAlterada=false;
		return;
	}
	
	/**
	 * Reads the whole history file into one string and shows it in a modal dialog; an open or read
	 * failure shows an error dialog instead and returns.
	 */
	static void MostrarHistorico(int qual){
		BufferedReader arq;
		String linha,linhas;
		String erro="tentando abrir o arquivo de histórico!";
		try {
			arq = new BufferedReader(new FileReader(Agendamento.get(qual).arquivo_historico));
			erro="tentando ler o arquivo de histórico!";
			linhas="";
		} catch (IOException e) {
			// The message is the exception text followed by the step that failed.
			erro="Erro "+e.getMessage()+erro;
 			diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null, erro, "Abrindo arquivo de histórico",  JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			while((linha=arq.readLine())!=null){
				linhas+=linha+"\n";
			}
			arq.close();
		} catch (IOException e) {
			erro="Erro "+e.getMessage()+erro;
 			diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null, erro, "Lendo arquivo de histórico",  JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
            form_validacao dialog = new form_validacao();
            // Both branches set the same title.
            if (Agendamento.get(qual).NumTipoDoc==-1){ //arquivo de retorno com um formato inválido? mostra a mensagem "ISSO"!
    			dialog.setTitle("Histórico do Arquivo "+Agendamento.get(qual).Arquivo);
            }else{//mostra a mensagem "AQUILO"
    			dialog.setTitle("Histórico do Arquivo "+Agendamento.get(qual).Arquivo);
            }
            //todas são hoje mensagens de validacao mas todas não são somente validadoras mas também informativas!
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Being modal, setVisible blocks until the user closes the dialog.
            dialog.setModal(true);
            dialog.textArea_Texto.setText(linhas);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * For each active record, keeps NumTipoDoc if it still points to a document whose tipo equals
	 * NomeTipoDoc, otherwise searches by name and takes the first match or -1; NumSefa is checked
	 * the same way against UFSefa. Example: if a new document is inserted before index 2, the
	 * stored 2 now names another type and the search finds the record's type at 3.
	 */
	public static void SincronizaAgendaParametros(){
		int i;
		Agenda.DadoAgenda Atual=null;
		parametros.DadoDocumento Documento=null;
		for (i=0;i<Agenda.Agendamento.size();i++){
			Atual=Agenda.Agendamento.get(i);
			if (Atual.Removido==false){
				boolean procura=false;
				if (Atual.NumTipoDoc==-1) procura=true;
				else{
					if (parametros.Documento.size()<=Atual.NumTipoDoc) procura=true;
					else{
						Documento=parametros.Documento.get(Atual.NumTipoDoc);
						if (Atual.NomeTipoDoc.equals(Documento.tipo)==false)
							procura=true;
					}
				}
				if (procura){//não conseguiu achar? então procura a posição certa no parametro!
					Atual.NumTipoDoc=-1;
					for (int d=0;d<parametros.Documento.size(); d++){
						Documento=parametros.Documento.get(d);
						if (Documento.tipo.equals(Atual.NomeTipoDoc)){
							Atual.NumTipoDoc=d;
							break;
						}
					}
				}
				
				procura=false;
				if (Atual.NumSefa==-1) procura=true;
				else{
					if (parametros.SEFA.size()<=Atual.NumSefa) procura=true;
					else {
						if (Atual.UFSefa.equals(parametros.SEFA.get(Atual.NumSefa).UF)==false)
							procura=true;
					}
				}
				if (procura){ //não conseguiu achar? então procura a posição certa no parametro!
					Atual.NumSefa=-1;
					for (int d=0;d<parametros.SEFA.size(); d++){
						if (parametros.SEFA.get(d).UF.equals(Atual.UFSefa)){
							Atual.NumSefa=d;
							break;
						}
					}
				}
			}
		}//fim da sincronização do parametros
	}
}
