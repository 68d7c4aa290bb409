/*
 * Plays the escape game end to end through JavaFX: each test starts a fresh game with standard
 * output captured, walks the player with arrow press/release pairs, crawls the duct with presses
 * alone, examines with a typed letter, and clicks item-box buttons and menu items. Windows are
 * looked up by title on every call, so a hidden window counts as absent. Assertions check printed
 * messages, which item buttons exist, the duct image file name and the player centre read back
 * from canvas pixels. Every FX step goes through fx, which queues the work and waits for it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game as it runs: Sample_nisi started on the FX thread, keys fired at the shown
 * window's scene, clicks fired at the item box's buttons and the menu's items.
 */
public class Sample_nisiTest{
	/**
	 * Collects everything the game prints; printed() drains it.
	 */
	private final ByteArrayOutputStream out=new ByteArrayOutputStream();
	/**
	 * Kept so close can put the real standard output back after each test.
	 */
	private final PrintStream sysout=System.out;

	@BeforeAll
	static void toolkit() throws Exception{
		// Starts the FX runtime once for the whole class, since a second startup call throws
		// IllegalStateException.
		Platform.startup(() -> {});
		// Keeps the runtime alive after close hides every window, so the next test's start can
		// still open stages.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void start() throws Exception{
		// Autoflush makes each println reach the buffer before the test reads it.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		fx(() -> {
			try{
				new Sample_nisi().start(new Stage());
			}catch(Exception ex){
				// The wrapped exception comes back out of fx's get as an ExecutionException,
				// failing the setup.
				throw new RuntimeException(ex);
			}
		});
	}

	@AfterEach
	void close() throws Exception{
		System.setOut(sysout);
		// Copies the list first because hiding a window removes it from getWindows during the
		// loop.
		fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
	}

	//　FXスレッドで実行して待つ
	static void fx(Runnable r) throws Exception{
		// get rethrows any exception from r wrapped in ExecutionException, and throws
		// TimeoutException if the FX thread takes over ten seconds.
		FutureTask<Void> t=new FutureTask<>(r, null);
		Platform.runLater(t);
		t.get(10, TimeUnit.SECONDS);
	}

	static Stage window(String title) throws Exception{
		// A one-element array lets the lambda hand its result back to this thread.
		Stage[] found=new Stage[1];
		fx(() -> {
			for(Window w : Window.getWindows()){
				if(w instanceof Stage && title.equals(((Stage)w).getTitle())){
					// With several matching titles the last one wins; with none the result stays
					// null.
					found[0]=(Stage)w;
				}
			}
		});
		return found[0];
	}

	static Node node(String title, int i) throws Exception{
		// For the room window, child 0 is the menu bar and child 1 is the canvas.
		return ((Parent)window(title).getScene().getRoot()).getChildrenUnmodifiable().get(i);
	}

	static void fire(Stage st, EventType<KeyEvent> type, KeyCode code, String ch) throws Exception{
		// Fired at the scene itself, so focus inside the window does not matter.
		fx(() -> Event.fireEvent(st.getScene(), new KeyEvent(type, ch, "", code, false, false, false, false)));
	}

	//　矢印キーを押して離す（1回で10移動）
	static void walk(KeyCode code, int times) throws Exception{
		Stage st=window("脱出ゲーム");
		for(int i=0 ; i<times ; i++){
			fire(st, KeyEvent.KEY_PRESSED, code, "");
			// Each press and release pair moves the player 10, for example one UP takes the centre
			// from y 290 to 280.
			fire(st, KeyEvent.KEY_RELEASED, code, "");
		}
	}

	//　ダクトの中は押した時だけ進む
	static void crawl(KeyCode code, int times) throws Exception{
		Stage st=window("ダクト");
		for(int i=0 ; i<times ; i++){
			fire(st, KeyEvent.KEY_PRESSED, code, "");
		}
	}

	//　文字キーを打って調べる
	static void type(String title) throws Exception{
		Stage st=window(title);
		fire(st, KeyEvent.KEY_PRESSED, KeyCode.A, "");
		// The typed event carries the character "a" with an undefined key code.
		fire(st, KeyEvent.KEY_TYPED, KeyCode.UNDEFINED, "a");
		fire(st, KeyEvent.KEY_RELEASED, KeyCode.A, "");
	}

	static void click(String id) throws Exception{
		Button b=(Button)window("アイテムボックス").getScene().lookup("#" + id);
		fx(b::fire);
	}

	static void menu(String id) throws Exception{
		MenuBar mb=(MenuBar)node("脱出ゲーム", 0);
		for(MenuItem mi : mb.getMenus().get(0).getItems()){
			if(id.equals(mi.getId())){
				fx(mi::fire);
			}
		}
	}

	static List<String> items() throws Exception{
		List<String> ids=new ArrayList<>();
		// The button style class picks up every Button in the box, in scene order.
		for(Node n : window("アイテムボックス").getScene().getRoot().lookupAll(".button")){
			ids.add(n.getId());
		}
		return ids;
	}

	static String itemName() throws Exception{
		List<Node> lst=((Parent)node("アイテムボックス", 0)).getChildrenUnmodifiable();
		// The selected item's name is the last child of the box's first root child.
		return ((Label)lst.get(lst.size() - 1)).getText();
	}

	static String duct() throws Exception{
		// Drops everything up to the last slash, leaving a name such as abc1_1.png.
		return ((ImageView)node("ダクト", 0)).getImage().getUrl().replaceAll(".*/", "");
	}

	//　開いているウィンドウだけが見つかる
	static boolean showing(String title) throws Exception{
		return window(title) != null;
	}

	//　キャンバスに描かれたプレイヤの中心
	static double[] player() throws Exception{
		Canvas cv=(Canvas)node("脱出ゲーム", 1);
		double[] xy=new double[2];
		fx(() -> {
			PixelReader pr=cv.snapshot(null, null).getPixelReader();
			for(int y=0 ; y<330 ; y++){
				for(int x=0 ; x<500 ; x++){
					// Scans rows from the top and takes the first pixel with green under 0.5 as
					// the icon's top-left corner, then adds 10 to get the centre; at the start
					// that pixel is (240,280), giving (250,290). If no pixel matches, the result
					// stays {0,0}.
					if(pr.getColor(x, y).getGreen() < 0.5){
						xy[0]=x + 10;
						xy[1]=y + 10;
						return;
					}
				}
			}
		});
		return xy;
	}

	String printed(){
		String s=out.toString(StandardCharsets.UTF_8);
		// Resetting means each call returns only what was printed since the previous call, so
		// tests call it just to throw earlier output away.
		out.reset();
		return s;
	}

	//　ダクトの入口まで歩いて入る
	void enterDuct() throws Exception{
		// From (250,290), 27 UP ends at y 25 because the top edge stops the player there, then 22
		// RIGHT reaches x 470, the duct entrance.
		walk(KeyCode.UP, 27);
		walk(KeyCode.RIGHT, 22);
		type("脱出ゲーム");
	}

	//　金庫に番号を入れる
	void safe(String number) throws Exception{
		// Examining in the last duct view opens the number window, whose first child is the field
		// and second the button.
		type("ダクト");
		TextField tf=(TextField)node("数字入力", 0);
		Button bt=(Button)node("数字入力", 1);
		// Text and click happen in one FX call, so the check runs on exactly this number.
		fx(() -> {
			tf.setText(number);
			bt.fire();
		});
	}

	@Test
	void startOpensRoomAndEmptyItemBox() throws Exception{
		assertTrue(showing("脱出ゲーム"));
		assertTrue(showing("アイテムボックス"));
		assertEquals(List.of("Button5", "Button6", "Button7", "Button8"), items());
		assertArrayEquals(new double[]{250, 290}, player());
	}

	@Test
	void bookshelfBlocksSidewaysAndEdgeStopsUp() throws Exception{
		walk(KeyCode.UP, 1);
		assertArrayEquals(new double[]{250, 280}, player());
		walk(KeyCode.LEFT, 2);
		walk(KeyCode.RIGHT, 2);
		assertArrayEquals(new double[]{250, 280}, player());
		// Thirty UP from y 280 would pass 0, but the edge holds the centre at 25.
		walk(KeyCode.UP, 30);
		assertArrayEquals(new double[]{250, 25}, player());
	}

	@Test
	void examineBookshelfChestAndExit() throws Exception{
		type("脱出ゲーム");
		assertEquals("本棚だ..本が一冊だけある\n本を入手しました\n", printed());
		assertTrue(items().contains("Button4"));
		type("脱出ゲーム");
		assertEquals("本棚だ..\n", printed());

		walk(KeyCode.UP, 27);
		walk(KeyCode.LEFT, 12);
		assertArrayEquals(new double[]{140, 25}, player());
		type("脱出ゲーム");
		assertEquals("箪笥だ..鍵がかかっている\n", printed());

		walk(KeyCode.DOWN, 12);
		walk(KeyCode.RIGHT, 34);
		// 12 DOWN from y 25 gives 145; 34 RIGHT would pass 475, where the right edge stops the
		// player.
		assertArrayEquals(new double[]{475, 145}, player());
		type("脱出ゲーム");
		assertEquals("出口があるが鍵がかかっている\n", printed());
	}

	@Test
	void clickingOwnedItemsShowsTheirNames() throws Exception{
		type("脱出ゲーム");
		click("Button4");
		walk(KeyCode.UP, 27);
		walk(KeyCode.LEFT, 12);
		click("Button1");
		// 33 RIGHT from x 140 lands on x 470 at y 25, the duct entrance.
		walk(KeyCode.RIGHT, 33);
		type("脱出ゲーム");
		crawl(KeyCode.UP, 4);
		safe("3428");
		String[][] names={{"Button4", "本"}, {"Button1", "小さな鍵"}, {"Button3", "メモ用紙「3428」"}, {"Button2", "大きな鍵"}};
		for(String[] n : names){
			click(n[0]);
			assertEquals(n[1], itemName());
		}
	}

	@Test
	void usingTheBookGivesTheSmallKey() throws Exception{
		type("脱出ゲーム");
		printed();
		click("Button4");
		assertEquals("何も書かれていない本だ...\n本の中に小さな鍵が挟まれている\n小さな鍵を入手しました\n", printed());
		assertTrue(items().contains("Button1"));
	}

	@Test
	void smallKeyOpensTheChestOnlyBesideIt() throws Exception{
		type("脱出ゲーム");
		click("Button4");
		printed();
		click("Button1");
		// Away from the chest the key prints nothing, but it still becomes the selected item.
		assertEquals("", printed());
		assertEquals("小さな鍵", itemName());
		assertFalse(items().contains("Button3"));

		walk(KeyCode.UP, 27);
		walk(KeyCode.LEFT, 12);
		click("Button1");
		assertEquals("メモ用紙が入っている\nメモ用紙を入手しました\n", printed());
		assertTrue(items().contains("Button3"));
		type("脱出ゲーム");
		assertEquals("箪笥だ..鍵は開いている\n", printed());
	}

	@Test
	void ductStepsThroughViewsAndLeavesWhereEntered() throws Exception{
		enterDuct();
		assertFalse(showing("脱出ゲーム"));
		assertEquals("abc1_1.png", duct());
		crawl(KeyCode.UP, 1);
		assertEquals("abc2_2.png", duct());
		crawl(KeyCode.UP, 4);
		assertEquals("abc5.png", duct());
		crawl(KeyCode.DOWN, 4);
		assertEquals("abc1_1.png", duct());
		crawl(KeyCode.DOWN, 1);
		assertFalse(showing("ダクト"));
		assertTrue(showing("脱出ゲーム"));
		//　入った場所(470,25)に戻り、同じDOWNで1歩下がる
		assertArrayEquals(new double[]{470, 30}, player());
	}

	@Test
	void safeOpensOnlyWithTheMemoNumber() throws Exception{
		enterDuct();
		crawl(KeyCode.UP, 4);
		for(String wrong : new String[]{"1234", "abc"}){
			safe(wrong);
			assertEquals("金庫らしきものがある。数字を入力できるようだ\n番号が違うようだ\n", printed());
			assertFalse(showing("数字入力"));
			assertFalse(items().contains("Button2"));
		}
		safe("3428");
		assertEquals("金庫らしきものがある。数字を入力できるようだ\n金庫が開いた...\n中に大きな鍵が入っている\n大きな鍵を入手しました\n", printed());
		assertFalse(showing("数字入力"));
		assertTrue(items().contains("Button2"));
	}

	@Test
	void bigKeyAtTheExitEscapes() throws Exception{
		enterDuct();
		crawl(KeyCode.UP, 4);
		safe("3428");
		// Four DOWN presses return to the first duct view, and the fifth leaves the duct.
		crawl(KeyCode.DOWN, 5);
		walk(KeyCode.DOWN, 12);
		walk(KeyCode.RIGHT, 1);
		printed();
		click("Button2");
		assertEquals("出口の鍵を開けた\n", printed());
		assertFalse(showing("脱出ゲーム"));
		assertFalse(showing("アイテムボックス"));
		assertTrue(showing("画像"));
		// Waits past five seconds so the picture window has time to close by itself.
		Thread.sleep(5500);
		assertFalse(showing("画像"));
	}

	@Test
	void menuHidesShowsItemBoxShowsControlsAndCloses() throws Exception{
		// Menu items are matched by id in the first menu of the room's menu bar.
		menu("item_close");
		assertFalse(showing("アイテムボックス"));
		menu("item_open");
		assertTrue(showing("アイテムボックス"));
		menu("operation");
		assertTrue(showing("操作説明"));
		menu("close");
		assertFalse(showing("脱出ゲーム"));
		assertFalse(showing("アイテムボックス"));
	}
}
