/*
 * Shows three centered images one after another on a full-screen canvas. run, on its own thread,
 * moves from phase 1 to 2 and from 2 to 3 after about a second each, then ends about two seconds
 * into phase 3. keyPressed skips ahead one phase, or ends the loop from phase 3. Both threads
 * share phase, lastTime and running without locking.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
	Image logo = null;
	/**
	 * Holds 1, 2 or 3 and picks both the image paint draws and the delay run waits for.
	 */
	int phase;
	boolean running;
	int width;
	int height;
	long now, lastTime;
	
	public SplashCanvas() {
		phase = 1;
		running = true;

		width  = this.getWidth();
		height = this.getHeight();
	}
	
	public void keyPressed(int code) {
        switch(phase) {
        case 1:
        	phase = 2;
        	// Restarting lastTime here gives the new phase its full delay in run.
        	lastTime = System.currentTimeMillis();
        	break;
        case 2:
        	phase = 3;
        	lastTime = System.currentTimeMillis();
        	break;
        case 3:
        	running = false;
        	break;
        }
        this.repaint();

	}
	
	public void paint(Graphics g) {
		switch (phase) {
		case 1:
			// Each repaint loads the image again and releases it after drawing, so at most one
			// image is held at a time.
			try { logo = Image.createImage("/images/monternet.png"); } catch (Exception ex) {}
			g.drawImage(logo, width/2, height/2, Graphics.VCENTER|Graphics.HCENTER);
			logo = null;
			break; 
		
		case 2:
			try { logo = Image.createImage("/images/qq.png"); } catch (Exception ex) {}
			g.drawImage(logo, width/2, height/2, Graphics.VCENTER|Graphics.HCENTER);
			logo = null;
			break;
			
		case 3:
			try { logo = Image.createImage("/images/logo.png"); } catch (Exception ex) {}
			g.drawImage(logo, width/2, height/2, Graphics.VCENTER|Graphics.HCENTER);
			logo = null;
			break;
		}
		
		System.gc();
	}

	public void run() {
		lastTime = System.currentTimeMillis();
	
		while(running) {
			switch (phase) {
			case 1:
				now = System.currentTimeMillis();
				if (now - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
					phase = 2;
					this.repaint();
				}
				break;
			case 2:
				now = System.currentTimeMillis();
				if (now - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
					phase = 3;
					this.repaint();
				}
				break;
			case 3:
				now = System.currentTimeMillis();
				if (now - lastTime > 2000) running = false;
				break;
			}
		
			// run checks every 100 ms, so each phase can last up to about 100 ms longer than its
			// limit.
			try { Thread.sleep(100); } catch (Exception ex) {}
		}

	}

} //end of class
