import javafx.scene.image.Image;

/**
 * The player: its centre on the 500x330 canvas and the image drawn there.
 */
public class Player{
	private double x; //中心のX座標
	private double y; //中心のY座標
	private final Image icon; //プレイヤの画像

	public Player(double x, double y, Image icon){
		this.x = x;
		this.y = y;
		this.icon = icon;
	}

	public double getX(){
		return x;
	}

	public double getY(){
		return y;
	}

	public void setX(double x){
		this.x = x;
	}

	public void setY(double y){
		this.y = y;
	}

	public Image getIcon(){
		return icon;
	}

	public double getIconWidth(){
		return icon.getWidth();
	}

	public double getIconHeight(){
		return icon.getHeight();
	}
}
