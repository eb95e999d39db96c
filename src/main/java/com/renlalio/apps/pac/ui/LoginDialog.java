/*
 * Asks for a user name and password and logs in to the account list of an encrypted project.
 */
package com.renlalio.apps.pac.ui;

import com.renlalio.common.model.security.AdcUserAccountList;

import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

   private final JTextField userField = new JTextField(16);
   private final JPasswordField passwordField = new JPasswordField(16);
   private boolean cancelled = true;

   public LoginDialog(AdcUserAccountList accountList) {
      super((java.awt.Frame) null, "Login", true);
      userField.setName("user");
      passwordField.setName("password");
      JButton ok = new JButton("OK");
      ok.setName("ok");
      JButton cancel = new JButton("Cancel");
      cancel.setName("cancel");
      // OK closes the dialog as answered; the list has a current user only when the password
      // matched
      ok.addActionListener(e -> {
         cancelled = false;
         accountList.login(userField.getText(), passwordField.getPassword());
         dispose();
      });
      cancel.addActionListener(e -> dispose());
      JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
      panel.add(new JLabel("User name:"));
      panel.add(userField);
      panel.add(new JLabel("Password:"));
      panel.add(passwordField);
      panel.add(ok);
      panel.add(cancel);
      setContentPane(panel);
      getRootPane().setDefaultButton(ok);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      pack();
      setLocationRelativeTo(null);
   }

   public boolean isCancelled() {
      return cancelled;
   }
}
