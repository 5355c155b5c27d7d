/*
 * Presents and edits the scheduling settings kept in static fields of Principal: a mode chosen
 * among three radio buttons, three options enabled only in the timed mode, and a button that opens
 * the schedule editor. The first opening of the window copies the current Principal values into
 * the controls. Radio listeners then enable the dependent controls only for the timed mode. OK
 * copies every control back into Principal before hiding, while Cancel hides without writing.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class form_cfg_agenda extends JDialog 
{

	private static final long serialVersionUID = 1L;

	//identifica a classe e registra a versao da mesma
	private static final String svn_id = "Acme Soft. $Id: form_cfg_agenda.java 4318 2013-01-28 13:49:47Z admin $";
	
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Metodo construtor
	 */
	public form_cfg_agenda() 
	{
		setTitle("Configura\u00E7\u00E3o da Agenda");
		setResizable(false);
		setBounds(100, 100, 450, 261);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		JRadioButton rdbtn_AgendaDesativada = new JRadioButton("Agenda desativada.");
		JRadioButton rdbtn_AgendaImediata = new JRadioButton("Agenda com transmiss\u00E3o imediata.");
		JRadioButton rdbtn_AgendaHorario = new JRadioButton("Agenda com transmiss\u00E3o nos hor\u00E1rios marcados.");
		JCheckBox chckbx_PodeInterromper = new JCheckBox("Interromper transmiss\u00E3o no fim do hor\u00E1rio de transmiss\u00E3o.");
		JCheckBox chckbx_DeveEncerrar = new JCheckBox("Ao terminar o agendamento, encerre o programa.");
		JCheckBox chckbx_DeveDesligar = new JCheckBox("Ao terminar o agendamento, desligue o computador.");

		// Makes the three modes mutually exclusive; until windowOpened selects one, none is
		// selected.
		ButtonGroup grupo = new ButtonGroup();
		grupo.add(rdbtn_AgendaDesativada);
		grupo.add(rdbtn_AgendaImediata);
		grupo.add(rdbtn_AgendaHorario);
		
		JButton btn_ConfigurarHorario = new JButton("Configurar Hor\u00E1rios de Transmiss\u00E3o");
		// windowOpened is delivered the first time the window is made visible, so the controls are
		// loaded from Principal then and not on later showings of a hidden instance.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) 
			{
				// Each known mode selects its radio button, and only AGENDA_HORARIO enables the
				// three options and the schedule button. An unrecognised mode selects no radio
				// button and leaves every control enabled; pressing OK then without a choice
				// stores AGENDA_HORARIO through the fallback branch there. The check box states
				// below are loaded whatever the mode, so a disabled box still shows the saved
				// value.
				switch (Principal.ModoAgenda) 
				{
				case Agenda.AGENDA_DESATIVADA:
					rdbtn_AgendaDesativada.setSelected(true);
					chckbx_PodeInterromper.setEnabled(false);
					chckbx_DeveEncerrar.setEnabled(false);
					chckbx_DeveDesligar.setEnabled(false);
					btn_ConfigurarHorario.setEnabled(false);
					break;

				case Agenda.AGENDA_IMEDIATA:
					rdbtn_AgendaImediata.setSelected(true);
					chckbx_PodeInterromper.setEnabled(false);
					chckbx_DeveEncerrar.setEnabled(false);
					chckbx_DeveDesligar.setEnabled(false);
					btn_ConfigurarHorario.setEnabled(false);
					break;

				case Agenda.AGENDA_HORARIO:
					rdbtn_AgendaHorario.setSelected(true);
					chckbx_PodeInterromper.setEnabled(true);
					chckbx_DeveEncerrar.setEnabled(true);
					chckbx_DeveDesligar.setEnabled(true);
					btn_ConfigurarHorario.setEnabled(true);
					break;

				default:
					break;
				}//fim SWITCH
				
				//Se o sistema pode interromper a transmissao no final
				//do horario marcado
				if(Principal.PodeInterromperTx){
					chckbx_PodeInterromper.setSelected(true);
				}else{
					chckbx_PodeInterromper.setSelected(false);
				}
				
				//Se deve desligar o computador ao final do agendamento
				if(Principal.DeveDesligarMaquina){
					chckbx_DeveDesligar.setSelected(true);
				}else{
					chckbx_DeveDesligar.setSelected(false);
				}

				//Se deve fechar o sistema ao final do agendamento
				if(Principal.DeveFecharTed){
					chckbx_DeveEncerrar.setSelected(true);
				}else{
					chckbx_DeveEncerrar.setSelected(false);
				}

			}
		});
		
		// The toggling follows every choice of a radio button by the user: a click, a click with
		// a slight drag, or the keyboard.
		rdbtn_AgendaDesativada.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Disabling leaves the boxes' selections untouched, and OK still saves them.
				chckbx_PodeInterromper.setEnabled(false);
				chckbx_DeveEncerrar.setEnabled(false);
				chckbx_DeveDesligar.setEnabled(false);
				btn_ConfigurarHorario.setEnabled(false);				
			}
		});
		rdbtn_AgendaImediata.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				chckbx_PodeInterromper.setEnabled(false);
				chckbx_DeveEncerrar.setEnabled(false);
				chckbx_DeveDesligar.setEnabled(false);
				btn_ConfigurarHorario.setEnabled(false);
			}
		});
		// Only the timed mode enables the options and the schedule button; these three listeners
		// must stay in step with the enabling done in windowOpened.
		rdbtn_AgendaHorario.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chckbx_PodeInterromper.setEnabled(true);
				chckbx_DeveEncerrar.setEnabled(true);
				chckbx_DeveDesligar.setEnabled(true);
				btn_ConfigurarHorario.setEnabled(true);
			}
		});
		// Each click builds a fresh schedule dialog; being modal, it blocks setVisible(true) here
		// until it closes, and DISPOSE_ON_CLOSE frees it then. Any exception is printed and this
		// dialog stays open.
		btn_ConfigurarHorario.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// chamada para a criacao e exibicao do formulario		
					form_cfg_horario dialog = new form_cfg_horario();
					dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					// Passing null centres the schedule dialog on the screen.
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				} catch (Exception event) {
					event.printStackTrace();
				}
			}
		});
		
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// The options and the schedule button sit in a column indented 21 pixels beneath the radio
		// buttons they depend on.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(rdbtn_AgendaDesativada)
						.addComponent(rdbtn_AgendaImediata)
						.addComponent(rdbtn_AgendaHorario)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(21)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(chckbx_DeveEncerrar)
								.addComponent(chckbx_PodeInterromper)
								.addComponent(chckbx_DeveDesligar)
								.addComponent(btn_ConfigurarHorario))))
					.addContainerGap(169, Short.MAX_VALUE))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(rdbtn_AgendaDesativada)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rdbtn_AgendaImediata)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtn_AgendaHorario)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chckbx_PodeInterromper)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbx_DeveEncerrar)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbx_DeveDesligar)
					.addPreferredGap(ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
					.addComponent(btn_ConfigurarHorario)
					.addContainerGap())
		);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						// Normally exactly one radio button is selected; the else branch also
						// catches the case where none is.
						if(rdbtn_AgendaDesativada.isSelected()){
							Principal.ModoAgenda = Agenda.AGENDA_DESATIVADA;
						}else if(rdbtn_AgendaImediata.isSelected()){
							Principal.ModoAgenda = Agenda.AGENDA_IMEDIATA;
						}else{
							Principal.ModoAgenda = Agenda.AGENDA_HORARIO;
						}
						
						// All three options are saved whatever the mode, including a box changed
						// in the timed mode and then disabled by choosing another mode.
						if(chckbx_PodeInterromper.isSelected()){
							Principal.PodeInterromperTx = true;
						}else{
							Principal.PodeInterromperTx = false;
						}
						
						if(chckbx_DeveEncerrar.isSelected()){
							Principal.DeveFecharTed = true;
						}else{
							Principal.DeveFecharTed = false;
						}
						
						if(chckbx_DeveDesligar.isSelected()){
							Principal.DeveDesligarMaquina = true;
						}else{
							Principal.DeveDesligarMaquina = false;
						}		
						
						// Hides rather than disposes; the settings are already in Principal, so
						// nothing else needs reading from this dialog.
						setVisible(false);
						
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter activates OK and saves the settings.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancelar");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						// Hides without touching Principal, so the mode and the three options keep
						// their previous values.
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancelar");
				buttonPane.add(cancelButton);
			}
			{
				JButton ajudaButton = new JButton("Ajuda");				
				// The help broker held by Principal attaches this help topic to the button, which
				// needs no listener of its own.
				Principal.mainHelpBroker.enableHelpOnButton(ajudaButton, "Janela de Configuracao da Agenda", null);
				ajudaButton.setActionCommand("Ajuda");
				buttonPane.add(ajudaButton);
			}
		}
	}//fim do construtor

}//fim da classe
