<?xml version="1.0" encoding="UTF-8"?>
<?name Kontaktpersoner?>
<?description Klubbarnas kontaktpersoner och lagens ledare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Kontaktpersoner</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Admin | $clubs/Teams/Team/Admins/Admin"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name name role phone email'"/>
			<xsl:with-param name="widths" select="'3 3 3 1 2 3'"/>
			<xsl:with-param name="heads">Klubb|Lag|Namn|Roll|Telefon|E-post</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
