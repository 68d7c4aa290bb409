/*
 * A JavaFX escape-room game in which the player is a sprite moved with the arrow keys over a
 * background on a canvas, while separate undecorated windows show the item box, a duct view, a
 * number-entry dialog, the success screen and a help text. Most state lives in this class's
 * fields: player position, collision flags, integer item flags (0 or 1), and parity counters that
 * decide whether a window is closed or shown when rebuilt. MyEventHandler moves the player and, on
 * typed keys, runs the room interactions. MyEventHandler2 handles item-box and safe buttons, and
 * MyEventHandler3 handles the menu. The items are found in a chain: shelf gives the book, the book
 * gives the small key, the key opens the chest for the memo, the memo's number opens the safe in
 * the duct for the big key, and the big key at the exit ends the game.
 */
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Sample_nisi extends Application{
	//　固定値
	private final Canvas cv;
	private final Image back_img;
	private ImageView ivs;

	//　変数
	private int Duct_x = 0; //ダクトのカウント
	/**
	 * Target position from the last move; my is set only by UP and DOWN, so the duct check in
	 * MyEventHandler still sees the last vertical value after sideways moves.
	 */
	private double mx = 0.0; //移動値x
	private double my = 0.0; //移動値y
	/**
	 * Position after the previous key event: the collision flags at the top of
	 * MyEventHandler.handle are computed from these before they are refreshed at its end.
	 */
	private double mx_bk = 0.0; //キャラ移動用　前のX座標
	private double my_bk = 0.0; //キャラ移動用　前のY座標
	/**
	 * Room position saved on entering the duct and restored by start1 once count is above zero.
	 */
	private double mx_bk2 = 0.0; //ダクト用　前のX座標
	private double my_bk2 = 0.0; //ダクト用　前のY座標
	/**
	 * Parity counter for the room window: entering the duct makes it odd, so start1 closes the
	 * room and builds a hidden one. Leaving makes it even, so the rebuilt room is shown, e.g. 0 to
	 * 1 on entry and 1 to 2 on exit.
	 */
	private int count = 0; //画面用カウント
	/**
	 * Parity counter for the item box: callers increment it before start3, so 1 makes start3 close
	 * the old box via start3_s (raising it to 2), then the even value shows the new box and resets
	 * it to 0.
	 */
	private int count_item = 0; //アイテムシート用

	//　bool値　当たり判定用
	private boolean tansu_y; //箪笥上側　当たっているならtrue
	private boolean tansu_xR; //箪笥右側　当たっているならtrue
	private boolean tansu_xL; //箪笥左側　当たっているならtrue
	private boolean hondana_y; //本棚上側　当たっているならtrue
	private boolean hondana_xR; //本棚右側　当たっているならtrue
	private boolean hondana_xL; //本棚左側　当たっているならtrue
	private boolean exit_yU; //出口上側　当たっているならtrue
	private boolean exit_x; //出口右側　当たっているならtrue
	/**
	 * Top-right corner of the room, x 460 to 500 with my exactly 25, which is the value UP leaves
	 * at the top edge.
	 */
	private boolean range; //ダクトに入れる範囲にいるならtrue

	private TextField tf;
	private Player pl;

	//　ボタン　9~11は未使用
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;
	private Button bt5;
	private Button bt6;
	private Button bt7;
	private Button bt8;
	private Button bt9;
	private Button bt10;
	private Button bt11;
	private Button bt_duct;

	//　ラベル
	private Label lb_des;

	//　ステージ
	private Stage stage=new Stage();
	private Stage stage3=new Stage();
	private Stage stage4=new Stage();
	private Stage stage6=new Stage();

	//　アイテム関係
	private int tansu_key = 0; //箪笥の鍵
	private int book = 0; //本
	private int goal_key = 0; //出口の鍵
	private int memo = 0; //メモ用紙
	private int tansu_open = 0; //箪笥が明いたかどうかの判定 明いたなら1
	private int hondana_open = 0;//本棚が明いたかどうか 明いたなら1
	private int goal = 0; //出口の鍵が開いたのかの判定 明いたなら1

	//　その他
	private int duct_in = 0; //ダクトにはいったかの判定　入ったらカウント

	/**
	 * The canvas is 500 by 330, matching the coordinate limits used for movement and collisions.
	 */
	public Sample_nisi(){
		cv=new Canvas(500,330);
		back_img=new Image("haikei2.png");
	}

	//　脱出画面
	public void start1(int i){
		if(count % 2 == 1){
			stage.close();
		}

		stage=new Stage(StageStyle.UNDECORATED);

		//　メニューバー
		MenuBar menubar=new MenuBar();
		Menu mn1=new Menu("メニュー");
		MenuItem mi1=new MenuItem("終了");
		MenuItem mi2=new MenuItem("アイテムボックス表示");
		MenuItem mi3=new MenuItem("アイテムボックス非表示");
		MenuItem mi4=new MenuItem("操作方法");
		mi1.setId("close");
		mi2.setId("item_open");
		mi3.setId("item_close");
		mi4.setId("operation");
		menubar.getMenus().add(mn1);
		ObservableList<MenuItem> mlst=mn1.getItems();
		mlst.add(mi1);
		mlst.add(mi2);
		mlst.add(mi3);
		mlst.add(mi4);

		// A fresh player starts at (250, 290) and is then moved to the saved duct position when
		// count is above zero.
		pl=new Player(250,290,new Image("人.png"));

		MyEventHandler meh1=new MyEventHandler();
		cv.addEventHandler(KeyEvent.ANY, meh1);
		MyEventHandler3 meh3=new MyEventHandler3();
		mn1.addEventHandler(ActionEvent.ANY, meh3);

		VBox vb1=new VBox();
		ObservableList<Node> lst1=vb1.getChildren();
		lst1.add(menubar);
		lst1.add(cv);

		Scene scene=new Scene(vb1);
		scene.addEventHandler(KeyEvent.ANY, meh1);
		scene.addEventHandler(ActionEvent.ANY, meh3);
		stage.setScene(scene);
		stage.setTitle("脱出ゲーム");
		stage.setResizable(false);
		stage.sizeToScene();

		// Fixed placement above the item box, which start3 puts at y 450.
		stage.setX(300);
		stage.setY(50);

		if(count > 0){
			pl.setX(mx_bk2);
			pl.setY(my_bk2);
		}

		if(count % 2 == 0){
			drawCanvas();
			stage.show();
		}
	}

	//　ダクト
	public void start2(double d){
		Stage stage2=new Stage(StageStyle.UNDECORATED);

		//　ダクトの画像ファイル
		String[] fs={"abc1_1.png","abc2_2.png","abc3_3.png","abc4_4.png","abc5.png"};
		Image[] imgs=new Image[fs.length];

		for(int i=0 ; i<imgs.length ; i++){
			imgs[i]=new Image(fs[i]);
		}

		ivs=new ImageView();
		ivs.setImage(imgs[0]);

		HBox hb1=new HBox();
		ObservableList<Node> lst=hb1.getChildren();
		lst.addAll(ivs);

		Scene sc=new Scene(hb1);

		// The room's key handler also listens here, so typing a key at depth 4 opens the safe
		// dialog.
		MyEventHandler meh4=new MyEventHandler();
		sc.addEventHandler(KeyEvent.ANY, meh4);
		stage2.setScene(sc);
		stage2.setTitle("ダクト");

		sc.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent key){
				switch(key.getCode()){
					case UP:
						// At the deepest image UP only redraws image 4, so the index never reaches
						// 5.
						if(Duct_x == 4){
							ivs.setImage(imgs[Duct_x]);
							break;
						}else{
							Duct_x++;
							// The modulo keeps the index within the images.
							Duct_x = Duct_x % imgs.length;
							ivs.setImage(imgs[Duct_x]);
							break;
						}
					case DOWN:
						// Leaving the duct: count becomes even, so start1 shows the room again at
						// the saved position.
						if(Duct_x == 0){
							count++;
							duct_in = 0;
							start1(1);
							stage2.close();
							break;
						}else{
							Duct_x--;
							ivs.setImage(imgs[Duct_x]);
							break;
						}
					default:
						break;
				}
			}
		});
		stage2.show();
	}

	//　アイテムリスト
	public void start3(int i){
		if(count_item % 2 == 1){
			start3_s();
		}

		stage3=new Stage(StageStyle.UNDECORATED);
		Label lb1=new Label("アイテムボックス▼");
		Label lb2=new Label("アイテム名▼");
		lb_des=new Label();

		bt1=new Button();
		bt1.setGraphic(new ImageView("small_key.png"));

		bt2=new Button();
		bt2.setGraphic(new ImageView("big_key.png"));

		bt3=new Button();
		bt3.setGraphic(new ImageView("memo.png"));

		bt4=new Button();
		bt4.setGraphic(new ImageView("book.png"));

		bt5=new Button();
		bt5.setGraphic(new ImageView("no_item.png"));

		bt6=new Button();
		bt6.setGraphic(new ImageView("no_item.png"));

		bt7=new Button();
		bt7.setGraphic(new ImageView("no_item.png"));

		bt8=new Button();
		bt8.setGraphic(new ImageView("no_item.png"));

		bt9=new Button();
		bt9.setGraphic(new ImageView("no_item.png"));

		bt10=new Button();
		bt10.setGraphic(new ImageView("no_item.png"));

		bt11=new Button();
		bt11.setGraphic(new ImageView("no_item.png"));

		bt1.setPrefSize(100, 100);
		bt2.setPrefSize(100, 100);
		bt3.setPrefSize(100, 100);
		bt4.setPrefSize(100, 100);
		bt5.setPrefSize(100, 100);
		bt6.setPrefSize(100, 100);
		bt7.setPrefSize(100, 100);
		bt8.setPrefSize(100, 100);
		bt9.setPrefSize(100, 100);
		bt10.setPrefSize(100, 100);
		bt11.setPrefSize(100, 100);

		// Placeholder ids match no branch in MyEventHandler2, so clicking an empty slot does
		// nothing.
		bt1.setId("Button1");
		bt2.setId("Button2");
		bt3.setId("Button3");
		bt4.setId("Button4");
		bt5.setId("Button5");
		bt6.setId("Button6");
		bt7.setId("Button7");
		bt8.setId("Button8");
		bt9.setId("Button9");
		bt10.setId("Button9");
		bt11.setId("Button9");

		MyEventHandler2 mah2=new MyEventHandler2();
		bt1.addEventHandler(ActionEvent.ANY, mah2);
		bt2.addEventHandler(ActionEvent.ANY, mah2);
		bt3.addEventHandler(ActionEvent.ANY, mah2);
		bt4.addEventHandler(ActionEvent.ANY, mah2);
		bt5.addEventHandler(ActionEvent.ANY, mah2);
		bt6.addEventHandler(ActionEvent.ANY, mah2);
		bt7.addEventHandler(ActionEvent.ANY, mah2);
		bt8.addEventHandler(ActionEvent.ANY, mah2);
		bt9.addEventHandler(ActionEvent.ANY, mah2);
		bt10.addEventHandler(ActionEvent.ANY, mah2);
		bt11.addEventHandler(ActionEvent.ANY, mah2);

		// Reassigning the slot variable makes the grid below hold the item button instead of the
		// placeholder.
		if(book == 1){
			bt8=bt4;
		}
		if(tansu_key == 1){
			bt5=bt1;
		}
		if(memo == 1){
			bt7=bt3;
		}
		if(goal_key == 1){
			bt6=bt2;
		}

		GridPane gp;
		gp=new GridPane();
		gp.add(lb1, 3, 0);
		gp.add(bt5, 2, 1);
		gp.add(bt6, 3, 1);
		gp.add(bt7, 4, 1);
		gp.add(bt8, 5, 1);
		gp.add(lb2, 3, 2);
		gp.add(lb_des, 3, 3);

		VBox vb1=new VBox();
		ObservableList<Node> lst=vb1.getChildren();
		lst.add(gp);

		Scene sc=new Scene(vb1);
		sc.addEventHandler(ActionEvent.ANY, mah2);
		stage3.setScene(sc);
		stage3.setTitle("アイテムボックス");
		stage3.setX(300);
		stage3.setY(450);

		// Shown only on an even count; resetting to 0 lets the next increment-and-call reopen it.
		if(count_item % 2 == 0){
			stage3.show();
			count_item = 0;
		}
	}

	//　アイテムリストを閉じる s=subtraction
	public void start3_s(){
		stage3.close();
		count_item++;
	}

	//　金庫の番号入力
	public void start4(int i){
		stage4=new Stage();
		tf=new TextField();
		bt_duct=new Button("判定");
		bt_duct.setId("DButton");

		MyEventHandler2 mah2=new MyEventHandler2();
		bt_duct.addEventHandler(ActionEvent.ANY, mah2);

		VBox vb=new VBox();
		ObservableList<Node> lst=vb.getChildren();
		lst.add(tf);
		lst.add(bt_duct);

		Scene sc=new Scene(vb);
		stage4.setScene(sc);
		stage4.setTitle("数字入力");
		stage4.show();
	}

	//　脱出成功画面
	public void start5(int i){
		stage.close();
		stage3.close();
		Stage stage5=new Stage(StageStyle.UNDECORATED);
		ImageView iv1=new ImageView("脱出.png");

		HBox hb1=new HBox();
		ObservableList<Node> lst=hb1.getChildren();
		lst.add(iv1);

		Scene sc=new Scene(hb1);
		stage5.setScene(sc);
		stage5.setTitle("画像");
		stage5.show();

		//　別スレッドで実行
		Runnable run=new Runnable(){
			@Override
			public void run(){
				//　5秒待機
				try{
					Thread.sleep(5000);

					//　UIスレッドで実行
					Platform.runLater(new Runnable(){
						@Override
						public void run(){
							stage5.close();
						}
					});
				}catch(InterruptedException ex){}
			}
		};

		new Thread(run).start();
	}

	//　操作説明
	public void start6(int i){
		Stage stage6=new Stage();
		Label lb1=new Label();
		Label lb2=new Label();

		lb1.setText("移動は矢印キー");
		lb2.setText("アイテムの使用は使いたいところでアイテムのイラストをクリック");

		VBox vb=new VBox();
		ObservableList<Node> lst=vb.getChildren();
		lst.add(lb1);
		lst.add(lb2);

		stage6.setScene(new Scene(vb));
		stage6.setTitle("操作説明");
		stage6.show();
	}

	//　画像を描く
	private void drawCanvas(){
		GraphicsContext gc1=cv.getGraphicsContext2D();
		gc1.clearRect(0, 0, cv.getWidth(), cv.getHeight());
		gc1.drawImage(back_img,0,0);
		gc1.drawImage(pl.getIcon(),pl.getX()-pl.getIconWidth()/2,pl.getY()-pl.getIconHeight()/2);
	}

	//　プレイヤの移動　EventHandler
	private class MyEventHandler implements EventHandler<KeyEvent>{
		//　イベントハンドラ
		@Override
		public void handle(KeyEvent event){
			// Collision flags come from the previous position, so blocking takes effect one event
			// after the player reaches an obstacle's edge.
			tansu_y = mx_bk >= 30 && mx_bk <= 130 && my_bk <= 65;
			tansu_xR = my_bk >= -5 && my_bk <= 60 && mx_bk >= 20 && mx_bk <= 140;
			hondana_y = mx_bk >= 200 && mx_bk <= 380 && my_bk == 260;
			hondana_xR = my_bk > 260 && my_bk <= 320 && mx_bk >= 200 && mx_bk <= 380;
			hondana_xL = my_bk > 260 && my_bk <= 320 && mx_bk >= 200 && mx_bk <= 380;
			exit_x = my_bk > 80 && my_bk < 250 && mx_bk >= 475;
			exit_yU = mx_bk > 475 && mx_bk <= 500 && my_bk >= 80 && my_bk <= 250;

			EventType<KeyEvent> type=event.getEventType();
			switch(event.getCode()){
			case UP: //上方向
				my_bk = pl.getY();
				my = 300;
				// UP stops at y 25 and on the chest; in the exit strip it only moves at y 80.
				if(tansu_y == true || (exit_yU == true && my_bk != 80)){
					my = my_bk;
					pl.setY(my);
					break;
				}
				if(my_bk > 25){
					my = my_bk;
					my -= 5;
					pl.setY(my);
					break;
				}else{
					my = my_bk;
					pl.setY(my);
					break;
				}

			case DOWN: //下方向
				my_bk = pl.getY();
				my = 300;
				// DOWN stops above y 305 and on the shelf top line y 260; in the exit strip it
				// only moves at y 250.
				if(hondana_y == true || (exit_yU == true && my_bk != 250)){
					my = my_bk;
					pl.setY(my);
				}else if(my_bk <= 300){
					my = my_bk;
					my += 5;
					pl.setY(my);
				}else{
					my = my_bk;
				}
				pl.setY(my);
				break;

			case RIGHT: //右方向
				mx_bk = pl.getX();
				mx = 20;
				// When blocked, a player at x 140 or 380, the right edges of the chest and shelf
				// ranges, may still step right off the obstacle. Otherwise RIGHT stops at x 500.
				if(tansu_xR == true || hondana_xR == true || exit_x == true){
					if(mx_bk == 140 || mx_bk == 380){
						mx = mx_bk;
						mx += 5;
						pl.setX(mx);
						break;
					}
					mx = mx_bk;
					pl.setX(mx);
				}else if(mx_bk < 500){
					mx = mx_bk;
					mx += 5;
					pl.setX(mx);
				}else{
					mx = mx_bk;
				}
				pl.setX(mx);
				break;

			case LEFT: //左方向
				mx = pl.getX();
				// Mirror of RIGHT: at x 20 or 200, the left edges, the player may still step left,
				// never below x 20.
				if(tansu_xR == true || hondana_xL == true){
					if(mx_bk == 20 || mx_bk == 200){
						if(mx > 20){
							mx -= 5;
						}
						pl.setX(mx);
						break;
					}
					mx = mx_bk;
					pl.setX(mx);
				}else if(mx > 20){
					mx -= 5;
					pl.setX(mx);
				}else{
					pl.setX(mx);
				}
				break;

			default:
				break;
			}
			mx_bk = pl.getX();
			my_bk = pl.getY();

			range = mx_bk >= 460 && mx_bk <= 500 && my == 25;
			//　出口の鍵がかかっていて出られない
			if(type == KeyEvent.KEY_TYPED && (exit_x == true || exit_yU == true) && goal == 0){
				System.out.println("出口があるが鍵がかかっている");
			}else if(type == KeyEvent.KEY_TYPED && range == true && duct_in == 1){
				//　ダクトに入っている間は何もしない
			}else if(type == KeyEvent.KEY_TYPED && range == true && duct_in == 0){ //　ダクトに入る
				// Entering the duct: count turns odd so start1 hides the room, and the current
				// position is saved for the return.
				count++;
				duct_in++;
				mx_bk2 = mx;
				my_bk2 = my;
				start1(1);
				start2(1.1);
			}else if(type == KeyEvent.KEY_TYPED && (tansu_y == true || tansu_xR == true || tansu_xL == true) && tansu_open == 1 && memo == 1){ //　箪笥調べた
				System.out.println("箪笥だ..鍵は開いている");
			}else if(type == KeyEvent.KEY_TYPED && (tansu_y == true || tansu_xR == true || tansu_xL == true) && tansu_open == 0){ //　箪笥調べた
				System.out.println("箪笥だ..鍵がかかっている");
			}else if(type == KeyEvent.KEY_TYPED && (hondana_y == true || hondana_xR == true || tansu_xL == true) && hondana_open == 1){ //　本棚
				stage6.close();
				System.out.println("本棚だ..");
			}else if(type == KeyEvent.KEY_TYPED && (hondana_y == true || hondana_xR == true || tansu_xL == true) && hondana_open == 0){ //　本棚
				System.out.println("本棚だ..本が一冊だけある\n本を入手しました");
				count_item++;
				book = 1;
				start3(1);
				hondana_open = 1;
			}

			//　ダクト内の金庫
			if(type == KeyEvent.KEY_TYPED && Duct_x == 4){
				System.out.println("金庫らしきものがある。数字を入力できるようだ");
				start4(1);
			}

			// Redraws after every event so the canvas matches the latest position.
			drawCanvas();
		}
	}

	//　ボタンがクリックされた時　EventHandler　アイテムボックス
	private class MyEventHandler2 implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent event){
			Button b=(Button)event.getTarget();
			String id=b.getId();

			// Use actions come before the item descriptions, so clicking an item where it applies
			// uses it; anywhere else it shows the item's name.
			if(id.equals("Button1") && (tansu_y == true || tansu_xR == true) && tansu_key == 1 && memo == 0){ //　箪笥を開ける
				stage6.close();
				System.out.println("メモ用紙が入っている\nメモ用紙を入手しました");
				count_item++;
				memo = 1;
				start3(1);
				tansu_open = 1;
			}else if(id.equals("Button4") && book == 1 && tansu_key == 0){ //　本を調べる
				System.out.println("何も書かれていない本だ...\n本の中に小さな鍵が挟まれている\n小さな鍵を入手しました");
				tansu_key = 1;
				count_item++;
				start3(1);
			}else if(id.equals("Button2") && (exit_x == true || exit_yU) && goal_key == 1){ //　出口の鍵を開ける
				// goal guards the success screen so it opens only once.
				if(goal == 0){
					System.out.println("出口の鍵を開けた");
					goal = 1;
					start5(1);
				}
			}else if(id.equals("Button1")){
				lb_des.setText("小さな鍵");
			}else if(id.equals("Button2")){
				lb_des.setText("大きな鍵");
			}else if(id.equals("Button3")){
				lb_des.setText("メモ用紙「3428」");
			}else if(id.equals("Button4")){
				lb_des.setText("本");
			}

			// A non-numeric entry makes parseInt throw, so it counts as a wrong number, e.g.
			// "3428" matches and "abc" does not.
			if(id.equals("DButton") && tf.getText() != null){
				//　数字以外の入力は番号違いとして扱う
				boolean ok;
				try{
					ok = Integer.parseInt(tf.getText()) == 3428;
				}catch(NumberFormatException ex){
					ok = false;
				}
				if(ok){
					System.out.println("金庫が開いた...\n中に大きな鍵が入っている\n大きな鍵を入手しました");
					goal_key = 1;
					count_item++;
					start3(1);
					stage4.close();
				}else{
					System.out.println("番号が違うようだ");
				}
				stage4.close();
			}
		}
	}

	//　メニューバー　EventHandler
	private class MyEventHandler3 implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent event){
			MenuItem mi=(MenuItem)event.getTarget();
			String id=mi.getId();

			if(id.equals("close")){
				stage.close();
				stage3.close();
			}else if(id.equals("item_open")){ //　アイテムリストをもう一回出す
				stage3.close();
				stage3.show();
			}else if(id.equals("item_close")){ //　アイテムリストを閉じる
				stage3.show();
				stage3.close();
			}else if(id.equals("operation")){
				start6(1);
			}
		}
	}

	//　呼び出し関数　起動時
	public static void main(String[] args){
		launch(args);
	}

	//　実際に動かす
	public void start(Stage st) throws Exception{
		start3(1);
		start1(1);
	}
}
