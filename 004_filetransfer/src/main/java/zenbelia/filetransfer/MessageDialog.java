/*
 * Shows a message with an Ok button, and optionally a Cancel button, and records whether Ok was
 * pressed. The constructor builds and shows the dialog at once. When it is modal, show blocks
 * until the dialog is disposed, so isConfirmed can be read right after construction. Closing the
 * window counts as cancelling.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

class MessageDialog extends Dialog implements Runnable {
 /**
  * Set only by the Ok button; Cancel and closing the window leave it false.
  */
 private volatile boolean confirmed=false;
 private DialogListener listener=null;

 MessageDialog(Frame parent, String title, String message, boolean cancelButton,boolean waitForReturn) {
  super(parent, title, waitForReturn);
  // The constructor passes no options, so the list is never built here.
  buildLayout(message, null, cancelButton);
 }

 public boolean isConfirmed() { return confirmed; }

 private void buildLayout(String message, String[] options, boolean cancel) {
  setLayout(new BorderLayout());
  add("North", new Label(message));
  if(options != null) {
   List list=new List(5,false);
   for(int i=0; i<options.length; i++) list.addItem(options[i]);
   add("Center", list);
  }
  Container buttons=new Panel();
  buttons.setLayout(new FlowLayout());
  buttons.add(new Button("Ok"));
  if(cancel) buttons.add(new Button("Cancel"));
  add("South", buttons);
  pack();
  show();
 }

 public void run() {
  // Runs on a new thread started by handleEvent, so the listener is notified outside the AWT event
  // thread.
  if(listener != null) listener.dialogDone(this);
 }

 public boolean handleEvent(Event event) {
  if(event.id==event.ACTION_EVENT) {
   String s=(String) event.arg;
   // Buttons are matched by their label text, which arrives as the action event's argument.
   if(s.equals("Ok")) { confirmed=true; dispose(); if(listener!=null) { Thread thrd=new Thread(this); thrd.start(); } }
   else if(s.equals("Cancel")) { dispose(); if(listener!=null) { Thread thrd=new Thread(this); thrd.start(); } }
  }
  else if(event.id==event.WINDOW_DESTROY) { dispose(); if(listener!=null) { Thread thrd=new Thread(this); thrd.start(); } }
  return super.handleEvent(event);
 }

}
