import java.awt.HeadlessException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.Timer;

/**
 * Main window that also runs the schedule sending state machine. Timer1 advances it one step per
 * tick, and every early return just waits for the next tick. State lives in the fields below:
 * EstadoInterface is the current step, LinhaAtual a table row and AgendamentoAtual an index into
 * Agenda.Agendamento.
 */
public class Principal extends JFrame
{
//	 Controle da transmissão para a Agenda
	
	// Variável que indica se deve atualizar a lista da
	// agenda assim que possível.
	private static boolean DeveAtualizarLista;
	
	// Dados sobre o arquivo ou lote que está sendo 
	// enviado neste momento
	private Enviar.TEnviar InfoAberto;
	
	// Momento em que ocorreu o último erro (em segundos
	// desde 01/01/1970)
	private long UltimoErro;
	
	// Informa que estamos transmitindo um agendamento 
	// na hora correta
	private boolean bHorarioTransmissao;

	// Indica se ao completar o envio do documento deve 
	// desligar a máquina
	public static boolean DeveDesligarMaquina;
	
	// Indica se ao completar o envio do documento deve
	// fechar o programa TED
	public static boolean DeveFecharTed;

	// Indica se a transmissão em andamento pode ser
	// interrompida quando sair do horário de transmissão
	public static boolean PodeInterromperTx;
	
	// Indica se a agenda deve verificar o horário
	// de transmissão.
	// 0: não utiliza a agenda (não tem agendamentos)
	// 1: transmissão permitida independente do horário
	// 2: transmissão apenas permitida dentro do horário
	public static int ModoAgenda;
	
	// Estado atual da máquina de estados usada para enviar 
	// os agendamentos
	// ( 0 - Aguardando agendamento pendente)
	// ( 1 - Escolha do agendamento e início da sessão)
	// ( 2 - Aguarda a identificação da sessão)
	// ( 3 - Aguarda o envio dos dados)
	private int EstadoInterface;

	// Indica o agendamento que está atualmente sendo processado (manual ou automaticamente)
    private static int LinhaAtual;
    private static int AgendamentoAtual;
    
    // Se for verdadeiro, procura na tabela o próximo 
    // agendamento a ser transmitido.
    private boolean ProcuraOutroAgendamento;
    
    // Indica a tentativa atual do processo de envio. Este valor é zerado a cada novo agendamento
    // e é utilizado para controlar o re-envio (várias tentativas), se necessário.
    private int Tentativa;
    
    // Tabela com a lista de agendamentos
    static JTable table_ListaAgendamentos;
    
	// Temporizador da máquina de estados
	private Timer Timer1;
	
	// Modelo da tabela de agendamentos
	static MyTableModel tbmAgendamentos;
	
	public static Interface_ted_lib ted_lib;
	
	// Faz a máquina de estados funcionar
	protected void Timer1()
	{
		int i = 0;
		int ag = 0;
		
		ted_lib.EventoLog(7,"Timer1()");
		
		Enviar.VerEstatistica();

		// Se a agenda respeita o horário de transmissão
		if( Principal.ModoAgenda == 2)
		{
			// Refreshed only in mode 2. Every use of it is also guarded by ModoAgenda == 2.
			bHorarioTransmissao = Agenda.EhHorarioTransmissao();
		}
		
		// Atualiza as informações da agenda na tabela
		AtualizaStatusAgenda();

		// *********
		// PRIMEIRO, O ESTADO DA INTERNET
		// Pode ter ocorrido um erro de internet, que deve ser refletido
		// na lista de agendados antes de processar o envio.
		// *********
		boolean QuerAcessoInternet;
		// A connection is only wanted while a schedule is being processed and dial-up has not been
		// marked bad.
		if((EstadoInterface != 0) && (Internet.DialUpRuim == false))
		{ QuerAcessoInternet = true; }
		else
		{ QuerAcessoInternet = false; }
		// Connection errors are applied to the row being sent before the state machine runs. Codes
		// 3 and 5 disconnect and turn the agenda off, while code 6 only records event 3 and keeps
		// both.
		switch( Internet.EstadoInternet( QuerAcessoInternet ))
		{
		case 3:
			Internet.DesconectarInternet();		
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == 1) && !ProcuraOutroAgendamento) || (EstadoInterface == 3) || (EstadoInterface == 2) )
			{
				try
				{ Agenda.RegistrarEventoInternet( AgendamentoAtual, 0); }
				catch( IOException ex )
				{ ted_lib.EventoLog( 3, "Erro interno 07: "+ex.getMessage()); }
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
			}
			// Desliga a Agenda
			ModoAgenda = 0;
			break;
		case 5:
			Internet.DesconectarInternet();		
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == 1) && !ProcuraOutroAgendamento) || (EstadoInterface == 3) || (EstadoInterface == 2) )
			{
				try
				{	Agenda.RegistrarEventoInternet( AgendamentoAtual, 1);
				}
				catch (IOException ex) 
				{ ted_lib.EventoLog( 3, "Erro interno 08: "+ex.getMessage()); }
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
			}
			// Desliga a Agenda
			ModoAgenda = 0;
			break;
		case 6:
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == 1) && !ProcuraOutroAgendamento) || (EstadoInterface == 3) || (EstadoInterface == 2) )
			{
				try
				{	Agenda.RegistrarEventoInternet( AgendamentoAtual, 3);
				}
				catch (IOException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 09: "+ex.getMessage()); }
			}
			break;
		}
		
		// Atualiza o estado da internet na interface
		AtualizaStatusInternet();
		
		// *********
		// MÁQUINA DE ESTADOS
		// *********

		// 0-Aguardando agendamento pendente
		// 1-Escolha do agendamento e início da sessão
		// 2-Aguarda a identificação da sessão
		// 3-Aguarda o envio dos dados
	
		switch( EstadoInterface )
		{
		case 0:

			// Se a agenda está ativa (e no horário, se for o caso),
			// verifica se há algum agendamento pendente
			if( ModoAgenda!=0 && (ModoAgenda == 1 || ModoAgenda == 2 && bHorarioTransmissao) )
			{
				// Procura o primeiro agendamento da lista que não foi ainda enviado
				int proximo = -1;
				for( i=0; i<Agenda.Agendamento.size(); i++)
				{
					Agenda.DadoAgenda da = Agenda.Agendamento.get(i);
					// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
					if( !da.Removido && da.ultimo_evento != 5 && da.ultimo_evento != 2)
					{
						proximo = i;
						break;
					}
				}
				// E se encontrou algum documento não transmitido, permite a transmissão
				if( proximo != -1)
				{
					EstadoInterface = 1;
					// Starting at row 0 makes the state 1 search scan rows 1, 2, ... and end with
					// row 0. With rows 0 to 4 the order is 1, 2, 3, 4, 0.
					LinhaAtual = 0;
					// Indica ao Estado 1 que deve procurar o agendamento a ser
					// transmitido
					ProcuraOutroAgendamento = true;
				}
			}
			break;

		case 1:

			// Fora do horário de transmissão, volta ao estado de espera
			if( ModoAgenda == 2 && !bHorarioTransmissao )
			{
				EstadoInterface = 0;
				return;
			}
			
			if( ModoAgenda!=0 && (ModoAgenda != 2 || bHorarioTransmissao ))
			{
				if( ProcuraOutroAgendamento )
				{
					// Procura circularmente, a partir da linha atual, o próximo
					// agendamento pendente
					int proximo = -1;
					// The circular search starts after the current row and wraps to rows
					// 0..LinhaAtual, so the current row is checked last and can be picked again
					// for a retry. Rows are mapped to schedule indexes by obterTag, so the row and
					// list orders may differ.
					for( i = LinhaAtual+1; i<table_ListaAgendamentos.getRowCount(); i++ )
					{
						ag = tbmAgendamentos.obterTag(i);
						Agenda.DadoAgenda da = Agenda.Agendamento.get(ag);
						// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
						if( !da.Removido && da.ultimo_evento != 5 && da.ultimo_evento != 2)
						{
							proximo = ag;
							break;
						}
					}
					// Se não conseguiu achar o próximo agendamento na parte final da lista,
					// agora procura o primeiro agendamento, a partir do início da lista:
					if( proximo == -1)
					{
						for( i = 0; i<=LinhaAtual; i++ )
						{
							ag = tbmAgendamentos.obterTag(i);
							Agenda.DadoAgenda da = Agenda.Agendamento.get(ag);
							// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
							if( !da.Removido && da.ultimo_evento != 5 && da.ultimo_evento != 2)
							{
								proximo = ag;
								break;
							}
						}
					}
					// Não há mais agendamentos para transmissão
					if( proximo == -1 )
					{
						// With nothing left in mode 2, DeveFecharTed hides the window, and
						// DeveDesligarMaquina only disconnects here.
						EstadoInterface = 0;
						if(ModoAgenda == 2)
						{
							if(DeveFecharTed){
								// Desconecta a Internet e fecha o programa
								Internet.DesconectarInternet();
								this.setVisible(false);
							}
							if(DeveDesligarMaquina){
								// Apenas desconecta a Internet
								Internet.DesconectarInternet();
							}
						}
						return;
					}
					// Informa o próximo agendamento para poder transmiti-lo
					LinhaAtual = i;
					AgendamentoAtual = proximo;
					Tentativa = 0;
					ProcuraOutroAgendamento = false;
				}
								
				// Enquanto a internet não estiver pronta, apenas indica o envio e aguarda
				if( Internet.UltimoEstadoInternet != 0 )
				{
					tbmAgendamentos.trocarIcone( LinhaAtual, 4);
					return;
				}
				
				// Se a Internet for dial-up, registra o evento correspondente
				if( Internet.EhDialUp == true )
				{
					try
					{ Agenda.RegistrarEventoInternet(AgendamentoAtual, 2); }
					catch( IOException ex)
					{ ted_lib.EventoLog(3, "Erro interno 10: "+ex.getMessage()); }
				}
				
				// Se já tiver tentado anteriormente, não reinicia o procedimento em menos
				// de 10 segundos
				if(Tentativa > 0)
				{
					// Both values are seconds since 1970. With an error at 1000 and a tick at
					// 1007, DifTime is 7 and the tick does nothing. The retry runs from 1010 on.
					long DifTime = new java.util.Date().getTime()/1000 - UltimoErro;
					if(DifTime < 10)
					{ return; }
				}
				
				// Coloca um ícone transmitindo
				tbmAgendamentos.trocarIcone( LinhaAtual, 4);
					
				// Conta a tentativa
				Tentativa++;
				
				// Confere se o documento ainda pode ser enviado ao órgão de destino
				Agenda.DadoAgenda da = Agenda.Agendamento.get(AgendamentoAtual);
				Enviar.InfoUpload.EhAgenda = true;
				Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa( da.UFSefa, da.NomeTipoDoc);
				// -1 means the UF and document type pair is no longer listed. Event 5 is one of
				// the codes the searches skip, so this entry will not be chosen again.
				if( Enviar.InfoUpload.IndiceDocSefa == -1)
				{
					Enviar.InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
					Agenda.RegistrarEvento( AgendamentoAtual, 5);
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
					// Procura outro agendamento para transmissão
					ProcuraOutroAgendamento = true;
					return;
				}

				// Requisita o inicio da sessão
				try
				{
					if( !Enviar.IniciarSessao() )
					{
						// Se der um erro grave na requisição, cancela completamente o agendamento
						if(  Enviar.InfoUpload.GravidadeErro == 1)
						{
							Agenda.RegistrarEvento( AgendamentoAtual, 5);
							ProcuraOutroAgendamento = true;
							tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
						}
						else
						{
							// Non-grave failures are retried until Tentativa reaches
							// MaxTentativas. With a limit of 3, failures on tries 1 and 2 wait 10
							// seconds, and the third records internet event 4 and moves on.
							if( Tentativa >= Internet.MaxTentativas )
							{
								Agenda.RegistrarEventoInternet( AgendamentoAtual, 4);
								tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
								ProcuraOutroAgendamento = true;
							}
							else
							{
								// Tenta novamente passado um tempo de 10 segundos
								Agenda.RegistrarEvento( AgendamentoAtual, 4);
								UltimoErro = new java.util.Date().getTime()/1000;
							}
						}
						tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
						tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
						return;				
					}
				} catch (UnsupportedEncodingException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 12: "+ex.getMessage()); }
				catch (IOException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 11: "+ex.getMessage()); }
				
				// Avança para o estado 2 (aguarda a identificação)
				EstadoInterface = 2;
				
			} else
			{
				// Agenda desligada: volta para o estado zero
				EstadoInterface = 0;
				if( !ProcuraOutroAgendamento )
				{
					if( ModoAgenda != 0 )
					{
						Agenda.RegistrarEvento( AgendamentoAtual, 3);
					}
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
				}
			}
			break;
			

		case 2: // 2-Aguarda a identificação da sessão
		
			// DeveInterromper keeps PararEnviar from being requested again on every tick while the
			// stop is pending.
			if( ModoAgenda == 2 && !Enviar.InfoUpload.DeveInterromper && PodeInterromperTx && !bHorarioTransmissao )
			{
				Enviar.PararEnviar();
			}
	
			ted_lib.EventoLog(3, "  6.UltimoEstadoIdentificacao: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));
			
			switch( Enviar.InfoUpload.UltimoEstadoIdentificacao )
			{
			case 2:
		        Enviar.InfoUpload.Transmitido = 0;
				Agenda.RegistrarEvento( AgendamentoAtual, 3);
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 4, "0%");
				// Volta o estado, para procurar outro agendamento.
				EstadoInterface = 1;
				ProcuraOutroAgendamento = true;
				break;
				
			case 3:
				try
				{
					if( !Enviar.ConcluirInicioSecao() )
					{
						// Se der um erro grave na requisição, cancela completamente (ou marca para repetir mais tarde)
						if(  Enviar.InfoUpload.GravidadeErro == 1)
						{
							Agenda.RegistrarEvento( AgendamentoAtual, 5);
							ProcuraOutroAgendamento = true;
							tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
						}
						else
						{
							if( Tentativa >= Internet.MaxTentativas )
							{
								Agenda.RegistrarEventoInternet( AgendamentoAtual, 4);
								tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
								ProcuraOutroAgendamento = true;
							}
							else
							{
								// Tenta novamente passado um tempo de 10 segundos
								Agenda.RegistrarEvento( AgendamentoAtual, 4);
								UltimoErro = new java.util.Date().getTime()/1000;
							}
						}
						// Volta o estado, para tentar reiniciar a sessão.
						EstadoInterface = 1;
						tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
						tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
						return;				
					}
				} catch (UnsupportedEncodingException ex)
				{ ted_lib.EventoLog(3, "Erro interno 14: "+ex.getMessage()); }
				catch (IOException ex)
				{ ted_lib.EventoLog(3, "Erro interno 13: "+ex.getMessage()); }
				
				// Atualiza os dados do arquivo aberto antes de enviar o agendamento
				SincronizaArquivoAberto();
			
				if( !Agenda.EnviarAgendamento( AgendamentoAtual ) )
				{
					// Agendamento cancelado por erro (sem relação com a internet)
					if( Agenda.Agendamento.get(AgendamentoAtual).ultimo_evento == 5)
					{
						ProcuraOutroAgendamento = true;
						tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
					}
					else						
					{
						if( Tentativa >= Internet.MaxTentativas )
						{
							try
							{ Agenda.RegistrarEventoInternet( AgendamentoAtual, 4); }
							catch( IOException ex)
							{ ted_lib.EventoLog(3, "Erro interno 15: "+ex.getMessage()); }
							tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
							ProcuraOutroAgendamento = true;
						}
						else
						{
							// Mantém o documento na fila para uma nova tentativa
							UltimoErro = new java.util.Date().getTime()/1000;
						}
					}
					// Volta o estado, para tentar reiniciar a sessão.
					EstadoInterface = 1;
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
					return;				
				}
				
				DeveAtualizarLista = true;
				
				// Avança para o próximo estado da transmissão.
				EstadoInterface = 3;
			}
			break;

		case 3: // Aguarda o envio dos dados
		
			if( ModoAgenda == 2 && !Enviar.InfoUpload.DeveInterromper && PodeInterromperTx && !bHorarioTransmissao )
			{
				Enviar.PararEnviar();
			}
			
			ted_lib.EventoLog(3, "  5.UltimoEstadoCallback: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));
			switch( Enviar.InfoUpload.UltimoEstadoCallback )
			{
			case 1: // Enviando dados
				// Once the upload is connected, the attempt count restarts at 1, so the retry
				// limit is counted from this point.
				if( Enviar.InfoUpload.Conectado) Tentativa = 1;
				tbmAgendamentos.setValueAt( LinhaAtual, 4, Enviar.InfoUpload.Porcentagem +"%");
				break;
	
			case 2:
				break;
				
			case 3: // Completou o envio dos dados
			
			    if( !Enviar.TerminaTransmissaoAssincrona() )
			    {
					// Se deu erro na entrega, cancela (erro grave) ou marca para repetir
			        if(  Enviar.InfoUpload.GravidadeErro == 1)
			        {
			        	Agenda.RegistrarEvento( AgendamentoAtual, 5);
			        	ProcuraOutroAgendamento = true;
						tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
			        }
					else
					{
						if( Tentativa >= Internet.MaxTentativas )
						{
							try
							{ Agenda.RegistrarEventoInternet( AgendamentoAtual, 4); }
							catch( IOException ex)
							{ ted_lib.EventoLog(3, "Erro interno 16: "+ex.getMessage()); }
							tbmAgendamentos.setValueAt( LinhaAtual, 4, "");
							ProcuraOutroAgendamento = true;
						}
						else
						{
							// Tenta novamente passado um tempo de 10 segundos
							Agenda.RegistrarEvento( AgendamentoAtual, 4);
							UltimoErro = new java.util.Date().getTime()/1000;
						}
					}
			    } else
			    {
					// Muda o estado para "Enviado com sucesso"
					Agenda.RegistrarEvento( AgendamentoAtual, 2);
					DeveAtualizarLista = true;
	
					// Procura o próximo agendamento
					ProcuraOutroAgendamento = true;
					
					// Mostra a porcentagem do agendamento
					tbmAgendamentos.setValueAt( LinhaAtual, 4, "" + Agenda.Agendamento.get(AgendamentoAtual).Porcentagem + "%");

					if( !Enviar.GravarCarimbo()  )
					{
						// Event 6 is recorded after event 2 and becomes the entry's last event.
						Agenda.RegistrarEvento( AgendamentoAtual, 6);
					}
			    }
			    
				// Atualiza o ícone de posição na lista.
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
	
			    // Grava a agenda após terminar de enviar
				try
				{
					GravarAgenda();
				} catch (HeadlessException ex)
				{ ted_lib.EventoLog(3, "Erro interno 17: "+ex.getMessage()); }

				// Prepara para um próximo envio
				EstadoInterface = 1;
				return;
				
			default:
				return;
			}
			
			// Libera o agendamento e procura o próximo
			Agenda.RegistrarEvento( AgendamentoAtual, 3);
			tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
			tbmAgendamentos.setValueAt( LinhaAtual, 3, Agenda.StringUltimoEvento(AgendamentoAtual));
			tbmAgendamentos.setValueAt( LinhaAtual, 4, Enviar.InfoUpload.Porcentagem +"%");
			EstadoInterface = 1;
			ProcuraOutroAgendamento = true;
			break;
		}
	}
	
	// Confere se o tipo de documento e a UF de destino do
	// arquivo aberto ainda são aceitos; se não, fecha o arquivo
	protected void SincronizaArquivoAberto()
	{
		int i;
		
		// A null or empty name means no file is open.
		if( InfoAberto.Arquivo == null || InfoAberto.Arquivo.equals(""))
		{
			return;
		}
		
		// Confere o tipo de documento
		for( i=0; i<parametros.Documento.size(); i++)
		{
			if(parametros.Documento.get(i).tipo.equals(InfoAberto.NomeDoc))
			{
				// The index is taken again because the position in the list may change.
				InfoAberto.NumTipoDoc = i;
				break;
			}
		}
		// Confere se não procurou o tipo de DOC até o fim (não achou)
		if( i >= parametros.Documento.size() )
		{
			InfoAberto.MsgErro = "Este tipo de documento não existe mais." ;
			FecharArquivo(true);
			return;
		}
		
		// Confere a recepção em nível regional
		if(!(InfoAberto.NomeUFSefa).equals("  "))
		{
			// Busca o nome da UF no vetor de SEFAs
			for( i=0; i<parametros.SEFA.size(); i++)
			{
				if(parametros.SEFA.get(i).UF.equals(InfoAberto.NomeUFSefa))
				{
					InfoAberto.NumSefa = i;
					break;
				}
			}
			
			// Se não encontrou o UF, fecha o arquivo
			if( i >= parametros.SEFA.size() )
			{
				InfoAberto.MsgErro = "Atualmente "+InfoAberto.NomeUFSefa+" não recebe documentos pela internet!";
				FecharArquivo(true);
				return;
			}

			// Verifica se o UF atua com o documento selecionado
			for( i=0; i<parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.size(); i++)
			{
				if( parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.get(i).equals(InfoAberto.NomeDoc) )
				{ break; }
			}
	
			// Se não encontrou, avisa e fecha o arquivo
			if( i >= parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.size() )
			{
				InfoAberto.MsgErro = "Atualmente "+InfoAberto.NomeUFSefa+" não recebe documentos "+InfoAberto.NomeDoc+" pela internet!";
				FecharArquivo(true);
				return;
			}
		} else // Destinado a fila de documentos com UF "vazio"
		{
			if( !PreencheComboDestino() )
			{
				FecharArquivo(true);
				return;
			}
		}
	}
}
