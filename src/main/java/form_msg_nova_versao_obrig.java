import javax.swing.JLabel;

/**
 * Notice that a new version of the program is available and its installation is mandatory.
 * The caller sets the text of lbl_URL_Atualizacao before creating the dialog.
 */
public class form_msg_nova_versao_obrig extends form_msg_versao_nao {

	private static final long serialVersionUID = 1L;

	/**
	 * This static field hides the one in form_msg_versao_nao, so the mandatory-update notice keeps
	 * its own address label.
	 */
	static JLabel lbl_URL_Atualizacao = new JLabel();

	public form_msg_nova_versao_obrig() {
		super("Nova versão obrigatória do programa de transmissão",
			"<html>Existe uma nova versão do programa de transmissão.<br>"
			+ "A instalação da nova versão é obrigatória.<br><br>"
			+ "Para obtê-la consulte a página:</html>", lbl_URL_Atualizacao);
	}
}
