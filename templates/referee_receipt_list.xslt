<?xml version="1.0" encoding="UTF-8"?>
<?name Domarersättningar?>
<?description Ersättningen till alla domare i en lista?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domarersättningar</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Referee"/>
			<xsl:with-param name="sort" select="'lastName'"/>
			<xsl:with-param name="cols" select="'refereeNr name lastName BankAccount/clearingNr BankAccount/accountNr Receipt/total'"/>
			<xsl:with-param name="widths" select="'1 3 3 2 3 2'"/>
			<xsl:with-param name="heads">Nr|Namn|Efternamn|Clearingnummer|Kontonummer|Totalt</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
