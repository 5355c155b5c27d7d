/*
 * Lets the user add and remove the weekly transmission windows in Agenda.FaixaHorario, editing
 * that shared list directly while the table only mirrors it. FaixasOriginais copies the list when
 * the dialog is built, so Cancelar, or closing the window, can put it back. OK hands the current
 * list to GravarFaixasHorario, which sets the keys in ted_client.prop. PreencherTabela rebuilds
 * the table from the list when the dialog opens and after each Incluir or Remover. Times are typed
 * as hh:mm, turned into seconds of the day by Segundos and shown back as hh:mm:ss by Hora.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that edits the weekly time windows of the schedule, Agenda.FaixaHorario. OK keeps
 * them in Ted.cfg ([Config] "Numero de faixas" and [Horarios<i>] Dia, Inicio, Fim, as
 * Agenda.LeFaixasHorario reads them); Cancelar puts back the windows the dialog opened with.
 */
public class form_cfg_horario extends JDialog {

	private static final long serialVersionUID = 1L;

	// Dia 1 e' segunda-feira e 7 e' domingo
	static final String[] DIAS = { "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado", "Domingo" };

	private final JPanel contentPanel = new JPanel();
	/**
	 * Cells cannot be edited, so rows change only through Incluir and Remover, and the table stays
	 * equal to the list.
	 */
	private final DefaultTableModel tbmFaixas = new DefaultTableModel(new Object[] { "Dia", "Início", "Fim" }, 0) {
		private static final long serialVersionUID = 1L;
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	/**
	 * Copied when the dialog is built, not when it is shown. The copy holds the same window
	 * objects, so restoring it restores which windows are in the list and their order.
	 */
	private final ArrayList<Agenda.TipoFaixaHorario> FaixasOriginais = new ArrayList<Agenda.TipoFaixaHorario>(Agenda.FaixaHorario);

	public form_cfg_horario() {
		setTitle("Horários de Transmissão da Agenda");
		setResizable(false);
		setBounds(100, 100, 450, 330);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		final JTable table_Faixas = new JTable(tbmFaixas);
		table_Faixas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contentPanel.add(new JScrollPane(table_Faixas), BorderLayout.CENTER);

		JPanel panel_Faixa = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The combo's index 0 is Segunda-feira, so the selected index plus 1 gives dia in the
		// 1-to-7 scheme of DIAS.
		final JComboBox<String> comboBox_Dia = new JComboBox<String>(DIAS);
		final JTextField textField_Inicio = new JTextField("00:00", 4);
		final JTextField textField_Fim = new JTextField("06:00", 4);
		JButton btn_Incluir = new JButton("Incluir");
		JButton btn_Remover = new JButton("Remover");
		panel_Faixa.add(comboBox_Dia);
		panel_Faixa.add(new JLabel("das"));
		panel_Faixa.add(textField_Inicio);
		panel_Faixa.add(new JLabel("às"));
		panel_Faixa.add(textField_Fim);
		panel_Faixa.add(btn_Incluir);
		panel_Faixa.add(btn_Remover);
		contentPanel.add(panel_Faixa, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Filling on open means the table shows the list as it is when the dialog appears,
				// not as it was when it was built.
				PreencherTabela();
			}
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing from the title bar counts as Cancelar.
				Cancelar();
			}
		});
		btn_Incluir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Agenda.TipoFaixaHorario faixa = new Agenda.TipoFaixaHorario();
				// For example, Domingo is at index 6, so it gives dia 7.
				faixa.dia = comboBox_Dia.getSelectedIndex() + 1;
				faixa.SegundoInicial = Segundos(textField_Inicio.getText());
				faixa.SegundoFinal = Segundos(textField_Fim.getText());
				// Segundos gives -1 for bad text. The start must come strictly before the end, so
				// an empty window or one crossing midnight is refused: 22:00 to 02:00 gives 79200
				// and 7200 and is rejected.
				if (faixa.SegundoInicial < 0 || faixa.SegundoFinal < 0 || faixa.SegundoInicial >= faixa.SegundoFinal) {
					JOptionPane.showMessageDialog(null, "Informe os horários no formato hh:mm, de 00:00 a 24:00, com o início antes do fim.", "Horários de Transmissão", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// No check for repeated or overlapping windows; the new one goes at the end of the
				// list.
				Agenda.FaixaHorario.add(faixa);
				PreencherTabela();
			}
		});
		btn_Remover.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rows are added in list order and this table has no sorter, so the selected row
				// is also the window's index in Agenda.FaixaHorario.
				int linha = table_Faixas.getSelectedRow();
				if (linha == -1) {
					JOptionPane.showMessageDialog(null, "Selecione o horário a remover.", "Horários de Transmissão", JOptionPane.WARNING_MESSAGE);
					return;
				}
				Agenda.RemoveFaixaHorario(linha);
				PreencherTabela();
			}
		});
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The dialog is only hidden, not disposed.
						GravarFaixasHorario();
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter in the dialog presses OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancelar");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Cancelar();
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancelar");
				buttonPane.add(cancelButton);
			}
			{
				JButton ajudaButton = new JButton("Ajuda");
				Principal.mainHelpBroker.enableHelpOnButton(ajudaButton, "Janela de Configuracao da Agenda", null);
				ajudaButton.setActionCommand("Ajuda");
				buttonPane.add(ajudaButton);
			}
		}
		// as large as its contents, whatever the fonts: "Remover" stays in view
		pack();
	}

	private void PreencherTabela() {
		// Clearing first keeps repeated calls from duplicating rows.
		tbmFaixas.setRowCount(0);
		for (Agenda.TipoFaixaHorario faixa : Agenda.FaixaHorario)
			tbmFaixas.addRow(new Object[] { DIAS[faixa.dia - 1], Hora(faixa.SegundoInicial), Hora(faixa.SegundoFinal) });
	}

	private void Cancelar() {
		// Clearing and refilling keeps the same list object that Agenda and the rest of the
		// program hold, instead of replacing it.
		Agenda.FaixaHorario.clear();
		Agenda.FaixaHorario.addAll(FaixasOriginais);
	}

	/** Writes the windows where Agenda.LeFaixasHorario reads them at the next start. */
	static void GravarFaixasHorario() {
		// The count is written first, then one section per index: three windows give "3" and
		// Horarios0 to Horarios2.
		ted_client.prop.setProperty("Config", "Numero de faixas", Integer.toString(Agenda.FaixaHorario.size()));
		for (int i = 0; i < Agenda.FaixaHorario.size(); i++) {
			Agenda.TipoFaixaHorario faixa = Agenda.FaixaHorario.get(i);
			ted_client.prop.setProperty("Horarios" + i, "Dia", Integer.toString(faixa.dia));
			ted_client.prop.setProperty("Horarios" + i, "Inicio", Integer.toString(faixa.SegundoInicial));
			ted_client.prop.setProperty("Horarios" + i, "Fim", Integer.toString(faixa.SegundoFinal));
		}
	}

	/** "hh:mm" as seconds of the day, from 0 to 86400; -1 when the text is not such a time. */
	static int Segundos(String hora) {
		// Leading and trailing spaces are allowed. The hour has one or two digits and the minutes
		// exactly two, so "7:30" passes and "07:5" gives -1.
		if (!hora.trim().matches("\\d{1,2}:\\d{2}"))
			return -1;
		String[] partes = hora.trim().split(":");
		// For example, "07:30" gives 7*3600 + 30*60 = 27000.
		int segundos = Integer.parseInt(partes[0]) * 3600 + Integer.parseInt(partes[1]) * 60;
		// Minutes from 60 to 99 pass the pattern and are refused here, and so is any time past
		// Agenda.MAXIMO_SEGUNDOS_POR_DIA.
		return Integer.parseInt(partes[1]) < 60 && segundos <= Agenda.MAXIMO_SEGUNDOS_POR_DIA ? segundos : -1;
	}

	private static String Hora(int segundos) {
		// For example, 27000 gives "07:30:00" and 86400 gives "24:00:00".
		return String.format("%02d:%02d:%02d", segundos / 3600, segundos / 60 % 60, segundos % 60);
	}
}
