import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Principal extends JFrame {

	// Flag para definir quando a lista de comprovantes deve ser atualizada
	private static boolean DeveAtualizarLista;
	
	// Qual ordenamento da lista de comprovantes
	private static int QualOrdem;
	
	// Linha e agendamento atuais da agenda
	private static int LinhaAtual;
	private static int AgendamentoAtual;
	
	// Controles principais
	private static JTextField textField_Email;
	private static JTextField textField_Email2;
	private static JTextField textField_PastaComprovantes;
	private static JCheckBox chckbx_ExigirAutenticacao;
	private static JLabel lbl_CaixaPostal;
	private static JButton btn_Carregar;
	private static JButton btn_Enviar;
	private static JButton btn_Agendar;
	
	// MODELS
	static MyTableModel tbmAgendamentos;
	
	// Biblioteca libTED
	public static Interface_ted_lib ted_lib;

	private static void PreencherAgenda() {
		ted_lib.EventoLog(7, "PreencherAgenda()");

		// Reset before reading so that, even if reading fails, the position is back at the first
		// entry.
		AgendamentoAtual = 0;
		LinhaAtual = 0;
		if (!Agenda.LerAgenda()) {
			JOptionPane.showMessageDialog(null, Agenda.MsgErro);
			return;
		}

		ted_lib.EventoLog(3, "Carregou o arquivo de agenda.");

		// Sincronizar Agenda com parâmetros atuais
		Agenda.SincronizaAgendaParametros();

		ted_lib.EventoLog(3,
				"Sincronizou os agendamentos com o parametros atual.");

		// **************************************************
		// Loop principal
		// **************************************************
		int erros = 0;
		int Icone;

		for (int i = 0; i < Agenda.NumAgendamentos; i++) {
			// An entry is shown only when both NumTipoDoc and NumSefa are set; -1 in either sends
			// it to deletion and counts it as excluded.
			if ((Agenda.Agendamento.get(i).NumTipoDoc != -1)
					&& (Agenda.Agendamento.get(i).NumSefa != -1)) {

				// Qual ícone exibir na agenda
				switch (Agenda.Agendamento.get(i).ultimo_evento) {
				// ultimo_evento 2 maps to icon 2, 5 to icon 3, and any other value to icon 1.
				case 2:
					Icone = 2;
					break;
				case 5:
					Icone = 3;
					break;
				default:
					Icone = 1;
					break;
				}

				// Agendamento válido
				Agenda.DadoAgenda dado = Agenda.Agendamento.get(i);

				// Linha da tabela
				Object[] row = new Object[5];
				row[0] = dado.DescricaoDocumento;
				row[1] = dado.Arquivo;
				row[2] = dado.UFSefa;
				row[3] = Agenda.StringUltimoEvento(i);
				// Event 5 shows no percentage; otherwise a Porcentagem of 40 displays as "40%".
				if (Agenda.Agendamento.get(i).ultimo_evento == 5) {
					row[4] = "";
				} else {
					row[4] = new String(Integer.toString(dado.Porcentagem) + "%");
				}

				// Adicionar agendamento na tabela
				tbmAgendamentos.addRow(row, i, Icone);

			} else {
				// Agendamento inválido, não deve ser exibido
				if (Agenda.ApagarAgendamento(i) == false) {
					// Agendamento inválido
					diversos.playSound("Erro");
					JOptionPane.showMessageDialog(null, "\u00cdndice inv\u00e1lido!", "",
							JOptionPane.ERROR_MESSAGE);
				}
				// Contar linha excluida
				erros++;
			}

			// Desenhar a tabela de dados
			tbmAgendamentos.fireTableDataChanged();
		}
		
		// Desenhar a tabela de dados
		tbmAgendamentos.fireTableDataChanged();
		
		// The logged total is the count before deleted entries are subtracted. The loop above runs
		// over that original count, so the subtraction has to stay after it.
		ted_lib.EventoLog(
				3,
				"Encerrou PreencherAgenda. Total de " + Agenda.NumAgendamentos
						+ " agendamentos e " + erros + " excluidos.");

		// Descontar os agendamentos excluídos
		Agenda.NumAgendamentos = Agenda.NumAgendamentos - erros;

		ted_lib.EventoLog(7, "  retorno PreencherAgenda");
	}

	private static void PreencherEnviar() {
		lbl_CaixaPostal.setText(ted_client.EmailContribuinte);
		// All three actions start disabled whenever this view is filled.
		btn_Carregar.setEnabled(false);
		btn_Enviar.setEnabled(false);
		btn_Agendar.setEnabled(false);

	}

	private static void PreencherConfigurar() {
		// A null value leaves its field as it was, while the checkbox is always set to match the
		// option.
		if (ted_client.EmailContribuinte != null) {
			textField_Email.setText(ted_client.EmailContribuinte);
			textField_Email2.setText(ted_client.EmailContribuinte);
		}
		if (ted_client.NomeDiretorioSalvamento != null)
			textField_PastaComprovantes
					.setText(ted_client.NomeDiretorioSalvamento);
		if (ted_client.OpcaoExigirAutenticacao)
			chckbx_ExigirAutenticacao.setSelected(true);
		else
			chckbx_ExigirAutenticacao.setSelected(false);
	}

	/**
	 * Each fill resets the ordering to 0 and marks the list for refresh.
	 */
	private static void PreencherComprovantes() {
		// Ordenação inicial
		QualOrdem = 0;
		// Atualizar a lista de comprovantes
		DeveAtualizarLista = true;
	}

}
