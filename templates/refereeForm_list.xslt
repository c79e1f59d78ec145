<?xml version="1.0" encoding="UTF-8"?>
<?name Anmälda domare?>
<?description De anmälda domarna i en lista?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domare</xsl:variable>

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
			<xsl:with-param name="cols" select="'refereeNr name age phone email club role shirtSize'"/>
			<xsl:with-param name="widths" select="'1 4 1 2 4 3 2 1'"/>
			<xsl:with-param name="heads">Nr|Namn|Ålder|Telefon|E-post|Klubb|Roll|Storlek</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
