import java.io.File;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class Principal extends JFrame {
	private ArrayList<String> NomeArquivosAbertura;

	static Principal frame;

	private JTabbedPane tabbedPane_Aba;

	static JTable table_ListaAgendamentos;

	private static int BotaoInternet = 0;

	private static JButton btnInternet;

	private static JLabel lbl_ConexaoDialUp;

	private JButton btn_Reabilitar;

	static MyTableModel tbmAgendamentos;

	private void BrowseEnviar_Click() {

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Escolhendo o(s) arquivo(s) para enviar ...");
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setCurrentDirectory(new File(ted_client.NomeDiretorioParaEnviar));
		int returnVal = fc.showOpenDialog(this.getParent());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if (NomeArquivosAbertura == null)
				NomeArquivosAbertura = new ArrayList<String>();
			// Emptied so names from an earlier selection never carry over.
			NomeArquivosAbertura.clear();

			File[] files = fc.getSelectedFiles();
			/*
			 * Salva o nome simples do(s) arquivo(s) selecionado(s). Se for
			 * somente um arquivo, salva o caminho completo. Se forem varios
			 * arquivos, salva o caminho somente no primeiro. Grava o caminho
			 * e o nome simples do(s) arquivo(s) na lista NomeArquivosAbertura.
			 */
			if (files.length != 1) {
				// Multiple files give the folder first, then one simple name each: picking a.txt
				// and b.txt in D yields [D, a.txt, b.txt]; a single pick yields only its absolute
				// path.
				for (int i = 0; i < files.length; i++) {
					if (i == 0) {
						NomeArquivosAbertura.add(files[i].getParent()
								.toString());
					}
					NomeArquivosAbertura.add(files[i].getName().toString());
				}
			} else {
				NomeArquivosAbertura.add(files[0].getAbsolutePath().toString());
			}
			FecharArquivo(true);
			AbrirArquivo("");
		}

	}

	private void AtualizaBotaoReabilitar() {
		int quantos = table_ListaAgendamentos.getSelectedRowCount();
		int[] vals = table_ListaAgendamentos.getSelectedRows();
		int j, qual;
		boolean erro_grave = false;

		for (int i = 0; i < quantos; i++) {
			// Selected rows are view indices; they are converted because sorting or filtering can
			// make view and model order differ.
			j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
			qual = tbmAgendamentos.obterTag(j);
			// 5: ultimo evento foi um erro grave
			if (Agenda.Agendamento.get(qual).ultimo_evento == 5)
				erro_grave = true;
		}

		// Enabled if any selected row's last event is 5; with no selection the button is disabled.
		if (erro_grave)
			btn_Reabilitar.setEnabled(true);
		else
			btn_Reabilitar.setEnabled(false);

	}

	public int getTabbedPane_AbaSelectedIndex() {
		return tabbedPane_Aba.getSelectedIndex();
	}

	public void setTabbedPane_AbaSelectedIndex(int selectedIndex) {
		tabbedPane_Aba.setSelectedIndex(selectedIndex);
	}

	public String getTabbedPane_AbaSelectedName() {
		// Needs a selected tab, since an index of -1 makes getTitleAt throw.
		return tabbedPane_Aba.getTitleAt(tabbedPane_Aba.getSelectedIndex());
	}

	/*
	 * Analisa o estado da conexao Internet e muda a figura do botao da barra de
	 * status. 0 Conectado. 2 Em discagem. Demais estados: desconectado.
	 */
	public static void AtualizaStatusInternet() {
		ImageIcon icon = null;
		String ToolTip = "";

		if (Internet.EhDialUp) {
			switch (Internet.UltimoEstadoInternet) {
			case 0:
				// Static method reads the static frame, so frame must be assigned before this
				// runs.
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Conectado.png"));
				// BotaoInternet is set to match the action the tooltip offers.
				BotaoInternet = 1;
				ToolTip = "Clique aqui para desconectar.";
				break;
			case 2:
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Desconectado.png"));
				BotaoInternet = 0;
				ToolTip = "Clique aqui para cancelar a discagem.";
				break;
			default:
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Desconectado.png"));
				BotaoInternet = 2;
				ToolTip = "Clique aqui para conectar.";
				break;
			}

			btnInternet.setVisible(true);
			btnInternet.setIcon(icon);
			btnInternet.setToolTipText(ToolTip);
		} else
			btnInternet.setVisible(false);

		// Updated even when the button is hidden.
		lbl_ConexaoDialUp.setText(Internet.StatusDialUp);

	}
}
