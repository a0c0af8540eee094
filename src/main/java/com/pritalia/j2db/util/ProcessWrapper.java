package com.pritalia.j2db.util;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A panel running an external program: its output is shown as it comes (006 ProcessOutputReader, on the Swing thread
 * through OutputNotifier) and each line entered in the input field goes to the program's input (006
 * ProcessOutputPump).
 */
public class ProcessWrapper extends JPanel
{
	private final JTextArea outputArea = new JTextArea();
	private final JTextField inputField = new JTextField();
	private final PipedOutputStream inputSink = new PipedOutputStream();
	private final PipedInputStream input;
	private Process process;
	private ProcessOutputReader reader;
	private ProcessOutputPump pump;

	public ProcessWrapper() throws IOException
	{
		super(new BorderLayout());
		input = new PipedInputStream(inputSink);
		outputArea.setEditable(false);
		inputField.addActionListener(e -> {
			try
			{
				inputSink.write((inputField.getText() + '\n').getBytes());
				inputSink.flush();
				inputField.setText("");
			}
			catch (IOException ex)
			{
				Debug.error(ex);
			}
		});
		add(new JScrollPane(outputArea), BorderLayout.CENTER);
		add(inputField, BorderLayout.SOUTH);
	}

	/**
	 * Starts the program (its error output merged into its output) with the threads that read and feed it.
	 */
	public void start(String... command) throws IOException
	{
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		reader = new ProcessOutputReader(process, this);
		pump = new ProcessOutputPump(process, this);
		reader.start();
		pump.start();
	}

	/**
	 * Waits for the program to end and for its output to be read; not on the Swing thread, which shows the output.
	 * 
	 * @return the program's exit value
	 */
	public int waitFor() throws InterruptedException
	{
		int exitValue = process.waitFor();
		pump.stopReading();
		reader.stopReading();
		reader.join();
		return exitValue;
	}

	public String getOutput()
	{
		return reader == null ? "" : reader.getOutput();
	}

	public JTextArea getOutputArea()
	{
		return outputArea;
	}

	public JTextField getInputField()
	{
		return inputField;
	}

	InputStream getInputStream()
	{
		return input;
	}

	void outputReceived(String text)
	{
		outputArea.append(text);
	}
}
