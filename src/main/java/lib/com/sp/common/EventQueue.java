package lib.com.sp.common;

import java.util.Vector;

/**
 * Blocking first-in first-out queue: any thread may put, and take waits until an element is
 * there.
 */
public class EventQueue {

   private final Vector items=new Vector();

   public synchronized void put(Object item){
      items.addElement(item);
      notify();
   }

   /**
    * @throws InterruptedException when the waiting thread is interrupted
    */
   public synchronized Object take() throws InterruptedException{
      while (items.isEmpty()){
         wait();
      }
      Object item=items.elementAt(0);
      items.removeElementAt(0);
      return item;
   }
}
