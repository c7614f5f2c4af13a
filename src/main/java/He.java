/*
 * Integrates a two-coordinate system (Q1, P1, Q2, P2) with step ds on a background thread and
 * draws its trajectory into an offscreen image that keeps every earlier segment. init reads the
 * parameters, computes the starting energy E and the starting pixel positions. The Run button
 * starts a thread; each pass of its loop does three integration steps, recomputes E and calls
 * repaint. paint draws from the stored pixel positions x1, y1, x2, y2 to the new ones and then
 * saves the new ones. Mouse presses reset one coordinate pair, and Enter in a text field sets ds
 * and delay.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

public class He extends Applet implements MouseListener, KeyListener, ActionListener, Runnable {
	
	int w, h,	// size int.
            w2, h2, w4,
		delay = 0,
		Mx = 100, My = 25,	// magnifying coefficients 
		x1, x2, y1, y2;
	/**
	 * With the defaults E = ((0-16)/2.929403 + (0-16)/4.41)/8 + 1/7.339403 = -1.136249 + 0.136251,
	 * which is about -1.0.
	 */
	double Q1_0 = 1.71155, P1_0 = 0.0,
		Q2_0 = 2.1, P2_0 = 0.0,	// initial conditions
		Q1_1, P1_1, Q2_1, P2_1,	// coordinates
		Q12, Q22, Pmax = 7.0,	// for screen and overflow
		E,			// energy
		ds = 0.001, ds2, ds8,	// step
		t;
	Image buffImage;
	Graphics buffGraphics;
        Thread thIntegrate;
	//-----------------ctrl
	boolean bRun = false, 	// true = run, false = stop
		bClear = true;
	Label lbDs, lbDelay;
	TextField tfDs, tfDelay;
	Button btRun, btClear;
//---------------------------------------------
    public void init() {
            w = getSize().width;
            h = getSize().height;
            w2 = w/2; h2=h/2; w4=w/4;
            buffImage  = createImage(w,h);
            buffGraphics =buffImage.getGraphics();
	    //---get parameters 
        String param = getParameter("Delay");
        if (param!=null) delay = Integer.parseInt(param);
        param = getParameter("coord");
        if (param!=null) {
            StringTokenizer st = new StringTokenizer(param);
            Q1_0 = Double.valueOf(st.nextToken());
            P1_0 = Double.valueOf(st.nextToken());
            Q2_0 = Double.valueOf(st.nextToken());
            P2_0 = Double.valueOf(st.nextToken());
        }
	Q1_1 = Q1_0;  P1_1 = P1_0;
        Q2_1 = Q2_0;  P2_1 = P2_0;
        Q12=Q1_1*Q1_1; Q22=Q2_1*Q2_1; 
        E=((P1_1*P1_1-16)/Q12+(P2_1*P2_1-16)/Q22)/8+
		1/(Q12+Q22);
	// ds2 and ds8 are cached for the loop, so any change to ds has to update them too, as
	// keyReleased does.
	ds2 = ds*2;
	ds8 = ds/8;
	//initialisation for fastest paint (optimisation)
	x1 = (int)(Mx*Q1_1);  y1 = (int)(My*P1_1);
	// y2 is negated so it matches the sign rule paint applies to the second pair.
	x2 = (int)(Mx*Q2_1);  y2 = -(int)(My*P2_1);
// ----------ui --4 FlowLayout
        lbDs = new Label("ds",Label.RIGHT);
        this.add(lbDs);
        tfDs = new TextField("" + ds,5);
        this.add(tfDs);

        lbDelay = new Label("Delay",Label.RIGHT);
        this.add(lbDelay);
        tfDelay = new TextField("" + delay,3);
        this.add(tfDelay);
        tfDs.addKeyListener(this);
        tfDelay.addKeyListener(this);

		btRun = new Button("Run ");
		btRun.addActionListener(this); this.add(btRun);
		btClear = new Button("Clear"); 
                btClear.addActionListener(this); this.add(btClear);

	addMouseListener(this);
}
//--------------------------------------------------
    public void destroy() {
        removeMouseListener(this);
    }
//---------------
    public void run() {
	int i=0;
        
	while (Thread.currentThread()==thIntegrate) {
            
            	// Three integration steps are done for each repaint.
            	for (i=0; i<3; ++i) {
	     	   Q1_0 = Q1_1; Q2_0 = Q2_1; 
		   P1_0 = P1_1; P2_0 = P2_1;
	           // Half step of Q with the old P, then a full step of P at the midpoint Q, then
	           // another half step of Q with the new P.
	           Q1_1 = Q1_0+P1_0*Q22*ds8;
   	           Q2_1 = Q2_0+P2_0*Q12*ds8;
        	   Q12=Q1_1*Q1_1; Q22=Q2_1*Q2_1; 
	           double Qs = Q12+Q22;
        	   double Qt = Qs*Qs;
	           // The other coordinate's momentum is still the start-of-step value P2_0 here, not
	           // the new P2_1.
	           P1_1 = P1_0+Q1_1*(2-P2_0*P2_0/8+Q22*(E-Q22/Qt))*ds2;
        	   P2_1 = P2_0+Q2_1*(2-P1_0*P1_0/8+Q12*(E-Q12/Qt))*ds2;
	           Q1_1 += P1_1*Q22*ds8;
        	   Q2_1 += P2_1*Q12*ds8;
	           Q12=Q1_1*Q1_1; Q22=Q2_1*Q2_1;  
        	   t += ds;
                   // When a momentum leaves the range ±Pmax, the run is stopped and run returns,
                   // which ends the thread.
                   if (Math.abs(P1_1)>Pmax || Math.abs(P2_1)>Pmax) {//overflow
                            bRun = false;
                            btRun.setLabel("Run ");
                            return;
                   }
            	}
            	// E is only recomputed while both Q squared stay above 1e-10, which keeps the
            	// divisions away from zero.
            	if (Q12>1e-10 && Q22>1e-10)
	          E=((P1_1*P1_1-16)/Q12+(P2_1*P2_1-16)/Q22)/8+
			  1/(Q12+Q22);
	    	repaint();
            	try { Thread.sleep(delay); } catch (InterruptedException e) {};
	}
    }
//-----------
    public void stop() {
	// Clearing thIntegrate makes the identity check in run fail, so the thread leaves after its
	// current pass.
	thIntegrate = null;
    }
//-------------------------
    public void mouseClicked(MouseEvent e) {}
//-------------
    public void mousePressed(MouseEvent e) {
	// i is measured rightward from the axis at w4 and j upward from h2. For example, a press at
	// (w4+50, h2-25) gives Q1 = 2*50/100 = 1.0 and P1 = 25/25 = 1.0; the factor 2 undoes the
	// halving of x in paint.
	int i = e.getX()-w4;
	int j = h2-e.getY();
	if (i>0) {
            Q1_0 = Q1_1 = 2*(double)i/Mx;
            P1_0 = P1_1 = (double)j/My;
		x1 = (int)(Mx*Q1_1);  y1 = (int)(My*P1_1);
            Q12=Q1_1*Q1_1;
        }
        else { 		// i<=0
            // A press left of the axis sets the second pair, with both signs flipped to mirror
            // paint.
            Q2_0 = Q2_1 = -2*(double)i/Mx;
            P2_0 = P2_1 = -(double)j/My;
            x2 = (int)(Mx*Q2_1);  y2 = -(int)(My*P2_1);
            Q22=Q2_1*Q2_1;
        }
        E=((P1_1*P1_1-16)/Q12+(P2_1*P2_1-16)/Q22)/8+
                1/(Q12+Q22);
        repaint();
    }
//-------------------------
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
//--------------
    public void actionPerformed(ActionEvent ae) {
            if (ae.getActionCommand().equals("Clear")) {
		bClear = true; repaint();
            } 
	    else {
            // The same button toggles: stopping drops the thread reference, and starting creates a
            // new thread.
            if (bRun) {
                bRun = false;
                btRun.setLabel("Run ");
                thIntegrate = null;
            } else {
		bRun = true;
                btRun.setLabel("Stop");
		thIntegrate = new Thread(this);
		thIntegrate.start();
            	}
	     }
    }
//----------------- ctrl
    public void keyTyped(KeyEvent e) {}
    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {
        if(e.getKeyCode()==KeyEvent.VK_ENTER){
            try {
                    // If ds parses but the delay does not, the new ds and its cached multiples
                    // stay in effect.
                    ds = Double.valueOf(tfDs.getText());
                    ds2 = ds*2; ds8 = ds/8;
                    delay = Integer.parseInt(tfDelay.getText());
            } catch (NumberFormatException ex) {}
        }
        e.consume();
    }
//---------------------------------------------
  public void paint(Graphics g) {
	int x3, y3, x4, y4;
	if (bClear) {
			buffGraphics.setColor(Color.white);
			buffGraphics.fillRect(0,0,w,h);
			buffGraphics.setColor(Color.lightGray);
			buffGraphics.drawLine(w4, 0, w4, h);
			buffGraphics.drawLine(0, h2, w2, h2);
			// This diagonal starts at the bottom of the right half and rises at 45 degrees.
			buffGraphics.drawLine(w2, h, w, h-w2);
			bClear = false;
	}
        buffGraphics.setColor(Color.blue);
	x3=(int)(Mx*Math.abs(Q1_1));
	y3=(int)(My*P1_1);
	// y3 is negated for negative Q1, so the phase curve is folded onto the right side of the axis.
	if (Q1_1<0) y3 = -y3;
        buffGraphics.drawLine(w4+(x1>>1), h2-y1, 
		w4+(x3>>1), h2-y3);
	y1 = y3;
        buffGraphics.setColor(Color.red);
	x4=(int)(Mx*Math.abs(Q2_1));
	y4=(int)(My*P2_1);
	if (Q2_1>0) y4 = -y4;
        buffGraphics.drawLine(w4-(x2>>1), h2-y2, 
		w4-(x4>>1), h2-y4);
        buffGraphics.setColor(Color.black);
        // The right half plots Q1 against Q2, with each axis starting at the bottom edge at w2.
        buffGraphics.drawLine(w2+x1, h-x2, 
		w2+x3, h-x4);
	x1 = x3; x2 = x4; y2 = y4;
	g.drawImage(buffImage,0,0,this);
        showStatus("E="+(float)E+
		"   s="+(float)t);
  }
//---------------------------------
  public void update(Graphics g) {
    // Calling paint directly skips the default background clear, so the trail in buffImage stays
    // intact.
    paint(g);
  }

}
