import com.quasavio.users.ADLdapUserFactory;
import com.quasavio.users.User;

/**
 * The application's part: creates and initializes the factory, then runs every job once for the
 * user name and password given on the command line. The configuration is read from config/.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String name = args[0], password = args[1];

		ADLdapUserFactory factory = new ADLdapUserFactory();
		factory.initialize();

		User user = new User();
		user.setName(name);
		user.setPassword(password);
		user.setFirstName("Jane");
		user.setLastName("Doe");
		user.setBusinessPhone("+1 555 0100");
		user.getRoles().add("editor");
		factory.createUser(user);
		System.out.println("createUser(" + name + ") done");

		System.out.println("findUser(name, password): " + factory.findUser(name, password));
		System.out.println("findUser(name): " + factory.findUser(name));
		System.out.print("findAllUsers():");
		for (Object u : factory.findAllUsers()) {
			System.out.print(" " + ((User)u).getName());
		}
		System.out.println();

		user.setBusinessPhone("+1 555 0199");
		user.setPassword(password + "-new");
		factory.updateUser(user);
		System.out.println("updateUser(" + name + ") done");
		System.out.println("findUser(name, old password): " + factory.findUser(name, password));
		System.out.println("findUser(name, new password): " + factory.findUser(name, password + "-new"));

		factory.deleteUser(name);
		System.out.println("deleteUser(" + name + ") done; findUser(name): " + factory.findUser(name));
	}
}
